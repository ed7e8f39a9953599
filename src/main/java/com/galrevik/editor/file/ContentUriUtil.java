package com.galrevik.editor.file;

import android.net.Uri;
import android.provider.MediaStore;

public class ContentUriUtil {
    /**
     * Content URI of the media store's files table on the external volume.
     */
    public static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
}
