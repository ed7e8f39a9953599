package com.galrevik.editor.file;

/** A file's path and its media store id (0 where it has no row). */
public class BaseFile {
    private final String mPath;
    private final long mId;

    public BaseFile(String path, long id) {
        mPath = path;
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public long getId() {
        return mId;
    }
}
