/*
 * Null-tolerant Cursor helpers: moveToFirst is false for a null cursor, and close skips one.
 */
package com.galrevik.editor.common;

import android.database.Cursor;

public class CursorUtil {

    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
