/*
 * Checks the Utils and TEnvironment helpers: path and file-name parsing, prefix replacement,
 * copying a stream into a file, listing storage roots, and external-storage and canonical paths.
 * Each test runs with external storage mounted, and TEnvironment's static cache is reset first so
 * paths from an earlier test are not reused.
 */
package com.galrevik.editor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String external;

    @Before
    public void mounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted external storage folder that the storage tests expect to see returned.
        external = Environment.getExternalStorageDirectory().getPath();
        // TEnvironment keeps its set for the process; each test here has its own storage folder.
        Field cached = TEnvironment.class.getDeclaredField("externalStorageSet");
        cached.setAccessible(true);
        // Setting the static field to null makes TEnvironment build its set again on next use.
        cached.set(null, null);
    }

    @Test
    public void pathHelpers() {
        // A trailing slash is ignored, so "/a/b/" names b.
        assertEquals("b", Utils.getFileNameFromPath("/a/b/"));
        assertEquals("hosts", Utils.getFileNameFromPath("/system/etc/hosts"));
        // The suffix is what follows the last dot, and is empty when there is none.
        assertEquals("gz", Utils.getFileSuffix("a.tar.gz"));
        assertEquals("", Utils.getFileSuffix("hosts"));
        assertEquals("b.tar", Utils.getFileNameWithoutSuffix("/x/b.tar.gz"));
        assertEquals("hosts", Utils.getFileNameWithoutSuffix("/etc/hosts"));
        assertEquals("/system/etc", Utils.getFileParent("/system/etc/hosts"));
        // A path with no slash has no parent and gives null.
        assertNull(Utils.getFileParent("hosts"));
        assertEquals("/a", Utils.removePathSlash("/a/"));
        // The MIME type comes from the extension, "txt" giving text/plain.
        assertEquals("text/plain", Utils.getMimeTypeFromPath("/a/b.txt"));
    }

    @Test
    public void replaceFirstStrNeedsTheTargetPrefix() {
        // Only a leading target is replaced.
        assertEquals("/mnt/x/a", Utils.replaceFirstStr("/sdcard/a", "/sdcard", "/mnt/x"));
        // When target and replacement match, the source is returned as it is, even without the
        // prefix.
        assertEquals("/other", Utils.replaceFirstStr("/other", "/sdcard", "/sdcard"));
        assertNull(Utils.replaceFirstStr("/sdcard/a", null, "/mnt"));
        try {
            // Otherwise a source without the prefix makes it throw with the message "target str
            // invalid!".
            Utils.replaceFirstStr("/other/a", "/sdcard", "/mnt/x");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("target str invalid!", expected.getMessage());
        }
    }

    @Test
    public void copyWritesStreamToFile() throws Exception {
        File dest = new File(tmp.getRoot(), "copy");
        // copy returns true once the stream is in the file.
        assertTrue(Utils.copy(new ByteArrayInputStream("data".getBytes("UTF-8")), dest.getPath()));
        assertEquals("data", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // It returns false rather than throwing when the destination's folder does not exist.
        assertFalse(Utils.copy(new ByteArrayInputStream(new byte[1]), tmp.getRoot().getPath() + "/no/such/dir"));
    }

    @Test
    public void sdcardRootsFromMountListEndWithMainStorage() {
        // Every mount point here lies under "/", which is picked first and hides the others.
        assertEquals(Arrays.asList("/", external), Utils.getSdcardRoot());
        // The SD card folder is the mounted external storage folder itself.
        assertEquals(external, Utils.getSdCardDir());
    }

    @Test
    public void externalStorageAndCanonicalPaths() {
        assertTrue(TEnvironment.getExternalStorageDirectory().contains(external));
        // Asking for the external storage folder must leave a marker file under its root.
        assertTrue(new File(external, ".com.galrevik.filemanager/is_sdcard").exists());
        // Canonical paths resolve "..", so "/a/../b.txt" becomes "/b.txt" under the storage
        // folder.
        assertEquals(external + "/b.txt", TEnvironment.getCanonicalFile(external + "/a/../b.txt"));
    }
}
