/*
 * Keeps one lazily created converter and maps paths through TEnvironment.getCanonicalFile, as a
 * string array or as a BaseFile list, each time into a new container of the same length and order.
 */
package com.galrevik.editor.common;

import android.content.Context;

import com.galrevik.editor.file.BaseFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives paths as the media store records them: canonical, with storage aliases turned into the
 * primary storage path.
 */
public class MediaStorePathConvert {
    private static MediaStorePathConvert sInstance;

    /**
     * synchronized so two threads can't both see null and make two instances; the context is not
     * used.
     */
    public static synchronized MediaStorePathConvert getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaStorePathConvert();
        }
        return sInstance;
    }

    public String[] convert(String[] paths) {
        String[] ret = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            ret[i] = TEnvironment.getCanonicalFile(paths[i]);
        }
        return ret;
    }

    public List<BaseFile> convert(List<BaseFile> files) {
        List<BaseFile> ret = new ArrayList<BaseFile>();
        for (BaseFile file : files) {
            // Each BaseFile is rebuilt with the converted path and the same id, leaving the input
            // list and its items as they were.
            ret.add(new BaseFile(TEnvironment.getCanonicalFile(file.getPath()), file.getId()));
        }
        return ret;
    }
}
