/*
 * Tests MediaFile against real files in a per-test temporary folder, with a media provider class
 * registered under authority "media" before each test. The write() stream is closed before the
 * file is read back, so the written bytes are checked on disk. Refusal is checked two ways:
 * write() throws IOException for a ".nomedia" name or a folder, and mkdir() throws when the
 * context has no external files folder. delete() and mkdir() report plain failures as false.
 */
package com.galrevik.editor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.galrevik.stubs.MediaProviderStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaFileTest {
    /**
     * TemporaryFolder gives each test a new root folder and removes it, with its contents, after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric.setupContentProvider makes and attaches a new provider instance on every call,
     * so each test starts with an empty provider.
     */
    @Before
    public void provider() {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
    }

    /**
     * Passes only when write() throws IOException. If write() returns, fail() throws an
     * AssertionError, which is not an IOException, so the test fails.
     */
    private void writeRefused(File file) {
        try {
            new MediaFile(context, file).write();
            fail();
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void writeMakesFileAndRefusesNomediaAndFolders() throws Exception {
        File file = new File(tmp.getRoot(), "new.txt");
        // The try-with-resources closes the stream before the read below, so the bytes are on disk
        // when they are checked.
        try (OutputStream out = new MediaFile(context, file).write()) {
            out.write("written".getBytes("UTF-8"));
        }
        assertEquals("written", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The ".nomedia" file is never created, so its name alone must cause the refusal.
        writeRefused(new File(tmp.getRoot(), ".nomedia"));
        writeRefused(tmp.newFolder("folder"));
    }

    @Test
    public void deleteRemovesFilesAndEmptyFoldersOnly() throws Exception {
        File file = tmp.newFile("a.txt");
        assertTrue(new MediaFile(context, file).delete());
        assertFalse(file.exists());
        File empty = tmp.newFolder("empty");
        assertTrue(new MediaFile(context, empty).delete());
        assertFalse(empty.exists());
        File full = tmp.newFolder("full");
        new File(full, "b.txt").createNewFile();
        // A folder that still holds b.txt gives false and is left in place, unlike the empty
        // folder above.
        assertFalse(new MediaFile(context, full).delete());
        assertTrue(full.exists());
    }

    @Test
    public void mkdirMakesFolderButNotOverFileOrWithoutTrack() throws Exception {
        File folder = new File(tmp.getRoot(), "made");
        assertTrue(new MediaFile(context, folder).mkdir());
        assertTrue(folder.isDirectory());
        // An existing plain file at the path gives false rather than an exception.
        assertFalse(new MediaFile(context, tmp.newFile("plain")).mkdir());
        // The wrapper returns null from getExternalFilesDir for every type. In that case mkdir()
        // must throw IOException instead of returning false.
        Context noExternal = new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        try {
            new MediaFile(noExternal, new File(tmp.getRoot(), "none")).mkdir();
            fail();
        } catch (IOException expected) {
            // no temporary track
        }
    }
}
