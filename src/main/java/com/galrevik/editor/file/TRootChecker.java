/*
 * Looks for a regular file named su in each PATH entry, then in three fixed system folders, and
 * answers true at the first hit.
 */
package com.galrevik.editor.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finds whether the device is rooted: a file named su in the PATH or a system binary folder. */
public class TRootChecker {
    private static final TRootChecker sInstance = new TRootChecker();
    private static final String[] SU_FOLDERS = {"/system/bin", "/system/xbin", "/sbin"};

    public static TRootChecker getSingleton() {
        return sInstance;
    }

    private TRootChecker() {}

    public boolean isRootEnvironment() {
        List<String> folders = new ArrayList<String>();
        String path = System.getenv("PATH");
        if (path != null) {
            folders.addAll(Arrays.asList(path.split(":")));
        }
        folders.addAll(Arrays.asList(SU_FOLDERS));
        for (String folder : folders) {
            // Empty entries, from "::" or a leading or trailing colon, are skipped because new
            // File("", "su") resolves to /su.
            if (!folder.isEmpty() && new File(folder, "su").isFile()) {
                return true;
            }
        }
        return false;
    }
}
