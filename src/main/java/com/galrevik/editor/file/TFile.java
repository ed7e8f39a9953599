package com.galrevik.editor.file;

import java.io.File;

/** A file of the editor; it answers as java.io.File does. */
public class TFile {
    private final File mFile;

    public TFile(String path) {
        mFile = new File(path);
    }

    public boolean exists() {
        return mFile.exists();
    }

    public boolean canRead() {
        return mFile.canRead();
    }

    public boolean canWrite() {
        return mFile.canWrite();
    }
}
