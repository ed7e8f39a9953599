package com.galrevik.editor.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.galrevik.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates, writes and deletes files through the media content provider rather than java.io. Rows
 * in FILES_URI are matched by absolute path.
 */
public class MediaFile { 
    
    private static final String TAG = MediaFile.class.getSimpleName();
    
    private static final String ALBUM_ART_URI = "content://media/external/audio/albumart";
    
    private static final String NO_MEDIA = ".nomedia";
    /**
     * Album id given to the temporary track when its row has none.
     */
    private static final int MARKER_ALBUM = 13371337;
    private static final String[] ALBUM_PROJECTION = new String[] {
        BaseColumns._ID, AudioColumns.ALBUM_ID, FileColumns.MEDIA_TYPE
    };
    
    /**
     * False when the files content URI is null; delete and write then throw IOException.
     */
    public static boolean SUPPORTED = ContentUriUtil.FILES_URI != null;
    
    private final File file;
    private final Context context;
    private final ContentResolver contentResolver;
    
    private static File getExternalFilesDir(Context context) {
        File result = null;
        // Calls Context.getExternalFilesDir(null) by reflection, which gives the app's own
        // external files directory. Any reflection failure is logged and yields null.
        try {
            final Method getExtFilesDir = Context.class.getMethod(
                    "getExternalFilesDir", String.class);
            result = (File) getExtFilesDir.invoke(context, (Object) null);
        } catch (SecurityException ex) {
            Log.d(TAG, "Unexpected reflection error.", ex);
        } catch (NoSuchMethodException ex) {
            Log.d(TAG, "Unexpected reflection error.", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "Unexpected reflection error.", ex);
        } catch (IllegalAccessException ex) {
            Log.d(TAG, "Unexpected reflection error.", ex);
        } catch (InvocationTargetException ex) {
            Log.d(TAG, "Unexpected reflection error.", ex);
        }
        return result;
    }

    public MediaFile(Context context, File file) {
        this.file = file;
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    public boolean delete() throws IOException {

        if (!SUPPORTED) {
            throw new IOException("MediaFile API not supported by device.");
        }

        // A missing file counts as deleted. A directory that still lists entries is left in place
        // and false is returned.
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            final String[] files = file.list();
            if (files != null) {
                if (files.length > 0) {
                    return false;
                }
            }
        }

        final String where = FileColumns.DATA + "=?";
        final String[] selectionArgs = new String[] {
                file.getAbsolutePath()
        };
        // Removing the provider row for the path is what deletes the file.
        contentResolver.delete(ContentUriUtil.FILES_URI, where, selectionArgs);

        // If the file outlived the first delete, the path is registered as an image and its row
        // deleted again. The result is judged only by whether the file still exists.
        if (file.exists()) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            contentResolver.delete(ContentUriUtil.FILES_URI, where, selectionArgs);
        }

        return !file.exists();
    }
    
    public File getFile() {
        return file;
    }

    /**
     * Returns the album id of the temporary track's media row, or 0 on any failure. Ensures the
     * row exists, has a non-zero album id and is typed as audio, and re-reads it after each
     * change.
     */
    private int getTemporaryAlbumId() {
        final File temporaryTrack;
        try {
            temporaryTrack = installTemporaryTrack();
        } catch (IOException e) {
            return 0;
        }
        if (temporaryTrack == null) {
            return 0;
        }

        final String[] selectionArgs = new String[] { temporaryTrack.getAbsolutePath() };

        Cursor cursor = contentResolver.query(ContentUriUtil.FILES_URI, ALBUM_PROJECTION, FileColumns.DATA + "=?", selectionArgs, null);

        // No row yet for the track, so one is inserted describing it as music.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            final ContentValues values = new ContentValues();
            values.put(FileColumns.DATA, temporaryTrack.getAbsolutePath());
            values.put(MediaColumns.TITLE, "{MediaWrite Workaround}");
            values.put(MediaColumns.SIZE, temporaryTrack.length());
            values.put(MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(AudioColumns.IS_MUSIC, true);
            contentResolver.insert(ContentUriUtil.FILES_URI, values);
        } else {
            cursor.close();
        }

        cursor = contentResolver.query(ContentUriUtil.FILES_URI, ALBUM_PROJECTION, FileColumns.DATA + "=?", selectionArgs, null);
        if (cursor == null) {
            return 0;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }

        final int trackId = cursor.getInt(0);
        final int albumId = cursor.getInt(1);
        final int type = cursor.getInt(2);
        cursor.close();

        final ContentValues values = new ContentValues();
        
        boolean updateRequired = false;
        
        if (albumId == 0) {
            values.put(AudioColumns.ALBUM_ID, MARKER_ALBUM);
            updateRequired = true;
        }
        if (type != FileColumns.MEDIA_TYPE_AUDIO) {
            values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_AUDIO);
            updateRequired = true;
        }

        if (updateRequired) {
            contentResolver.update(ContentUriUtil.FILES_URI, values, BaseColumns._ID + "=" + trackId, null);
        }

        cursor = contentResolver.query(ContentUriUtil.FILES_URI, ALBUM_PROJECTION, FileColumns.DATA + "=?", selectionArgs, null);
        if (cursor == null) {
            return 0;
        }

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }

        return 0;
    }
    
    /**
     * Copies the raw temptrack resource into the app's external files directory once and reuses it
     * afterwards. Returns null when that directory is unavailable.
     */
    private File installTemporaryTrack() throws IOException {
        final File result;
        final File externalFilesDir = getExternalFilesDir(context);
        if (externalFilesDir == null) {
            result = null;
        } else {
            result = new File(externalFilesDir, "temptrack.mp3");
            if (!result.exists()) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = context.getResources().openRawResource(R.raw.temptrack);
                    out = new FileOutputStream(result);

                    final byte[] buffer = new byte[4096];

                    for (;;) {
                        final int bytesRead = in.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        } else {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                } catch (IOException e) {
                    // a partial copy would be reused as the track
                    result.delete();
                    throw e;
                } finally {
                    // a failed close gives no track at all
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                            return null;
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignore) {
                            return null;
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean mkdir() throws IOException {

        // An existing path succeeds only if it is a directory. An existing regular file gives
        // false.
        if (file.exists()) {
            return file.isDirectory();

        } else {

            final File tmpFile = new File(file, ".MediaWriteTemp");

            // create a dummy album art entry whose data path lies inside the new directory
            final int albumId = getTemporaryAlbumId();
            if (albumId == 0) {
                throw new IOException("Fail");
            }

            // The album art row of the temporary album is pointed at a file inside the missing
            // directory. If there is no row to update, one is inserted.
            final Uri albumUri = Uri.parse(ALBUM_ART_URI + '/' + albumId);

            ContentValues values;

            values = new ContentValues();
            values.put(FileColumns.DATA, tmpFile.getAbsolutePath());
            if (contentResolver.update(albumUri, values, null, null) == 0) {
                values.put(AudioColumns.ALBUM_ID, albumId);
                contentResolver.insert(Uri.parse(ALBUM_ART_URI), values);
            }

            try {
                // Opening the album art for reading is the step expected to bring the directory
                // into existence. A failure is only printed, and success is judged by
                // file.exists() at the end.
                final ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(albumUri, "r");
                pfd.close();
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                // The art file entry is removed whether or not the open worked.
                final MediaFile removeAlbum = new MediaFile(context, tmpFile);
                removeAlbum.delete();
            }

            return file.exists();
        }
    }

    public OutputStream write() throws IOException {

        if (!SUPPORTED) {
            throw new IOException("MediaFile API not supported by device.");
        }

        // Names are trimmed before the check, so " .nomedia " is refused too.
        if (NO_MEDIA.equals(file.getName().trim())) {
            throw new IOException("Unable to create .nomedia file via media content provider API.");
        }

        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File exists and is a directory.");
            }
        }

        final String where = FileColumns.DATA + "=?";
        final String[] selectionArgs = new String[] {
                file.getAbsolutePath()
        };
        // Any stale row for the path is deleted before a fresh row is inserted.
        contentResolver.delete(ContentUriUtil.FILES_URI, where, selectionArgs);

        final ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, file.getAbsolutePath());
        // The row gets SIZE 1024 no matter how much is later written.
        values.put(MediaColumns.SIZE, 1024);

        final Uri uri = contentResolver.insert(ContentUriUtil.FILES_URI, values);

        if (uri == null) {
            throw new IOException("Internal error.");
        }
        // When the stream cannot be opened, the inserted row is removed and IOException thrown.
        OutputStream result = null;
        try {
            result = contentResolver.openOutputStream(uri);
        } catch (Exception e) {
        	e.printStackTrace();
        	contentResolver.delete(uri, null, null);
        	throw new IOException("Unable to open the inserted file.");
        }
        return result;
    }

}
