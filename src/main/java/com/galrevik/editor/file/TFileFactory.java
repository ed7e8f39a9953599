/*
 * Makes a TFile for a path; the context goes unused.
 */
package com.galrevik.editor.file;

import android.content.Context;

public class TFileFactory {

    public static TFile newFile(Context context, String path) {
        return new TFile(path);
    }
}
