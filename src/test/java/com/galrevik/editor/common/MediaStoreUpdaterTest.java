/*
 * Checks MediaStoreUpdater against a stub media provider registered under the "media" authority.
 * Rows whose files are gone are deleted, with or without the rows beneath them depending on the
 * boolean argument, or by id when BaseFile entries are given; files that exist are sent to the
 * media scanner unless a .nomedia file is in their folder. Each update runs on a separate thread
 * and is joined, because a call on the main thread must fail and leave the rows untouched.
 */
package com.galrevik.editor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.galrevik.editor.file.BaseFile;
import com.galrevik.stubs.MediaProviderStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUpdaterTest {
    /**
     * The files table of external media, where each row's path is kept in the _data column.
     */
    private static final Uri FILES = Uri.parse("content://media/external/file");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private File folder;
    private File child;

    @Before
    public void rows() throws Exception {
        // Marks external storage as mounted and registers the stub provider before any rows are
        // inserted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        // The canonical path is used so the stored paths match the folder given to update.
        folder = tmp.newFolder("gone").getCanonicalFile();
        child = new File(folder, "a.txt");
        insert(folder);
        insert(child);
        // The child file is never created and the folder is now deleted, so both rows point at
        // nothing on disk.
        folder.delete();
    }

    private long insert(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // The provider returns the new row's URI, whose last path segment is the row id.
        return Long.parseLong(resolver.insert(FILES, values).getLastPathSegment());
    }

    private boolean hasRow(File file) {
        // Matches a row by its exact stored path; moveToFirst is false when none matches.
        Cursor cursor = resolver.query(FILES, null, "_data=?", new String[] {file.getPath()}, null);
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }

    /** Runs the update off the main thread, as its callers must. */
    private static void offMain(Runnable update) throws Exception {
        Thread thread = new Thread(update);
        thread.start();
        thread.join();
    }

    @Test
    public void vanishedRowsDeletedWithChildrenUnlessNoFolders() throws Exception {
        // With true only the vanished folder's own row goes and the child's row stays; with false
        // below, the child's row is deleted too.
        offMain(() -> new MediaStoreUpdater().update(RuntimeEnvironment.getApplication(), new String[] {folder.getPath()}, true));
        assertFalse(hasRow(folder));
        assertTrue(hasRow(child));

        File other = tmp.newFolder("gone2").getCanonicalFile();
        insert(other);
        insert(new File(other, "b.txt"));
        other.delete();
        offMain(() -> new MediaStoreUpdater().update(RuntimeEnvironment.getApplication(), new String[] {other.getPath()}, false));
        assertFalse(hasRow(other));
        assertFalse(hasRow(new File(other, "b.txt")));
    }

    @Test
    public void vanishedRowDeletedByBaseFileId() throws Exception {
        long id = insert(new File(folder.getParent(), "other"));
        // Only the row with the BaseFile's id is deleted; the folder row, whose file is also gone,
        // must stay.
        offMain(() -> new MediaStoreUpdater(true).update(RuntimeEnvironment.getApplication(),
                Arrays.asList(new BaseFile(folder.getParent() + "/other", id)), true));
        assertFalse(hasRow(new File(folder.getParent(), "other")));
        assertTrue(hasRow(folder));
    }

    @Test
    public void existingFilesScannedAndNomediaFoldersSkipped() throws Exception {
        File shown = tmp.newFile("shown.txt");
        File hidden = new File(tmp.newFolder("hidden"), "h.txt");
        hidden.createNewFile();
        // The .nomedia file sits beside h.txt, so that folder must be skipped while scanning.
        new File(hidden.getParentFile(), ".nomedia").createNewFile();
        long start = System.currentTimeMillis();
        offMain(() -> new MediaStoreUpdater().update(RuntimeEnvironment.getApplication(), new String[] {tmp.getRoot().getPath()}, true));
        // The update with existing files must take at least 3000 ms here before returning.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shown.getPath()));
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(hidden.getPath()));
    }

    @Test
    public void mainThreadRefused() {
        try {
            // Run on the test's main thread, update must throw before deleting anything, so the
            // vanished folder's row is still there.
            new MediaStoreUpdater().update(RuntimeEnvironment.getApplication(), new String[] {folder.getPath()}, true);
            fail();
        } catch (RuntimeException e) {
            assertTrue(hasRow(folder));
        }
    }
}
