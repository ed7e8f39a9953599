/*
 * Runs the root code against the host machine itself. Before each test, a 1 MB tmpfs is mounted
 * under target/ro-mount, a hosts file is written into it, and the mount is made read-only. After
 * each test, any root server still holding the mark lock is killed and the mount is lazily
 * detached. The tests drive TRootServerStartup, TRemount and NotepadActivity through dialogs, menu
 * items and toasts. The mark file's lock is the shared signal for a running server: every start or
 * kill is followed by an await on it, because these calls return before the server process changes
 * state.
 */
package com.galrevik.editor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.galrevik.Host;
import com.galrevik.ScreenActions;
import com.galrevik.editor.NotepadActivity;
import com.galrevik.editor.R;
import com.galrevik.editor.common.SpConfig;
import com.galrevik.filemanager.nativeinterface.NativeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

/** The root side on this machine, which plays the rooted device: su, mount and a real server. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Made absolute because /proc/mounts lists mount points by absolute path. The same path is
     * passed to the shell commands.
     */
    private final File mountPoint = new File("target/ro-mount").getAbsoluteFile();
    private final File file = new File(mountPoint, "hosts");
    /**
     * Lock file whose held lock counts as a running root server, both in the tests and in
     * teardown.
     */
    private File mark;

    /**
     * Runs the command through sh -c and passes its output to the test's console. A non-zero exit
     * fails the test, with the command text as the message.
     */
    private static void sh(String command) throws Exception {
        Process process = new ProcessBuilder("sh", "-c", command).inheritIO().start();
        assertEquals(command, 0, process.waitFor());
    }

    /**
     * Polls every 50 ms until the condition holds. The test fails with "timed out" once 20 s have
     * passed. The condition is checked before the first sleep, so a condition that already holds
     * returns at once.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Before
    public void mountReadOnly() throws Exception {
        mark = new File(context.getFilesDir(), ".root_1.tmp");
        mountPoint.mkdirs();
        // mount, remount and umount need the host to allow them, normally as root.
        sh("mount -t tmpfs -o size=1m tmpfs " + mountPoint);
        // The hosts file must be written before the remount below, because the mount refuses
        // writes once it is read-only.
        Files.write(file.toPath(), "127.0.0.1 localhost\n".getBytes("UTF-8"));
        sh("mount -o remount,ro " + mountPoint);
    }

    @After
    public void killServerAndUnmount() throws Exception {
        // A server is killed only when the lock shows one running. The wait for the lock to go
        // makes sure the server has let go of the mount before umount.
        if (NativeUtils.checkFileLock(mark.getPath())) {
            TRootServerStartup.killRootServer(context);
            await(() -> !NativeUtils.checkFileLock(mark.getPath()));
        }
        // A lazy umount detaches the mount even if something still has files open under it.
        sh("umount -l " + mountPoint);
    }

    @Test
    public void startsOnceAllowedAndKillsRootServer() throws Exception {
        // A leftover copy is planted so the test can check that starting the server deletes it.
        File oldCopy = new File(context.getFilesDir(), "root_server_0");
        Files.write(oldCopy.toPath(), new byte[] {1});
        // With root switched off, openRootExplorer first asks for consent. Clicking the positive
        // button both turns root on and starts the server.
        SpConfig.setRootOpen(context, false);
        TRootServerStartup.openRootExplorer(Robolectric.buildActivity(Activity.class).setup().get());
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(SpConfig.isRootOpened(context));
        await(() -> NativeUtils.checkFileLock(mark.getPath()));
        // The first start uses port 9011. After killRootServer, start() picks 9012, so each start
        // moves the saved port up by one.
        assertEquals(9011, SpConfig.getRootPort(context));
        assertFalse(oldCopy.exists());

        TRootServerStartup.killRootServer(context);
        await(() -> !NativeUtils.checkFileLock(mark.getPath()));
        assertTrue(TRootServerStartup.start(context));
        assertEquals(9012, SpConfig.getRootPort(context));
        await(() -> NativeUtils.checkFileLock(mark.getPath()));
        // The asynchronous kill returns before the server stops, so the test polls for the lock to
        // be released.
        TRootServerStartup.asynKillRootServer(context);
        await(() -> !NativeUtils.checkFileLock(mark.getPath()));
    }

    @Test
    public void editOnReadOnlyMountRemountsThenMountsReadOnlyAgain() throws Exception {
        // The @Before setup left the mount read-only, so the edit action has to ask to remount it.
        assertTrue(TRemount.isReadOnlyPartition(file.getPath()));
        NotepadActivity activity = (NotepadActivity) Host.view(file);
        activity.onOptionsItemSelected(ScreenActions.menuItem(activity, R.string.action_edit));
        assertEquals(activity.getString(R.string.dlg_msg_remount_readonly_partition), ScreenActions.dialogMessage());
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        EditText edit = activity.findViewById(R.id.textEdit);
        // The editor becomes visible only after the remount has run. From then on the mount is
        // writable.
        Host.waitUntil(activity, () -> edit.getVisibility() == View.VISIBLE);
        assertFalse(TRemount.isReadOnlyPartition(file.getPath()));

        edit.setText("10.0.0.1 router\n");
        activity.onBackPressed();
        // Pressing back with changed text asks whether to save. The positive button saves, and the
        // test expects the mount to be read-only again afterwards.
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);
        assertEquals("10.0.0.1 router\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(activity.getString(R.string.file_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(TRemount.isReadOnlyPartition(file.getPath()));

        // Remounted again, changed, and not saved: read-only again.
        activity.onOptionsItemSelected(ScreenActions.menuItem(activity, R.string.action_edit));
        Host.waitUntil(activity, () -> edit.getVisibility() == View.VISIBLE);
        edit.setText("dropped\n");
        activity.onBackPressed();
        // The negative button drops the change. The return to read-only is awaited because the
        // activity is not settled here.
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        await(() -> TRemount.isReadOnlyPartition(file.getPath()));
    }

    @Test
    public void editRefusedOrRootTurnedOffToasts() throws Exception {
        NotepadActivity activity = (NotepadActivity) Host.view(file);
        activity.onOptionsItemSelected(ScreenActions.menuItem(activity, R.string.action_edit));
        // Declining the remount dialog leaves the file read-only and shows the edit-failed toast.
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.file_edit_failed), ShadowToast.getTextOfLatestToast());

        SpConfig.setRootOpen(context, false);
        // With root switched off, the edit action only shows the toast asking to open root.
        activity.onOptionsItemSelected(ScreenActions.menuItem(activity, R.string.action_edit));
        assertEquals(activity.getString(R.string.toast_need_open_root), ShadowToast.getTextOfLatestToast());
        // The app's own files folder is not on the test mount, so it must not be reported as
        // read-only.
        assertFalse(TRemount.isReadOnlyPartition(context.getFilesDir().getPath()));
    }

    @Test
    public void failedReplyMakesRemountFalse() throws Exception {
        // Port 9011 is saved so the client computes the socket path for that port.
        SpConfig.setRootPort(context, 9011);
        Path socket = Paths.get(TRootServerStartup.getRootServerDomainPath(context, 9011));
        // The mark file locked here counts as a running server, so none is started.
        try (FileChannel channel = FileChannel.open(mark.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.lock();
                ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            // The fake server binds at a short temporary path and is reached through a symbolic
            // link at the expected path. Unix socket paths have a length limit, and the client
            // follows such a link.
            Path bound = Files.createTempDirectory("rs").resolve("s");
            server.bind(UnixDomainSocketAddress.of(bound));
            // createSymbolicLink fails if anything already exists at the path, so a leftover
            // socket or link is removed first.
            Files.deleteIfExists(socket);
            Files.createSymbolicLink(socket, bound);
            // A one-element array lets the fake server's thread hand the request line back to the
            // test thread.
            String[] request = new String[1];
            // Accepts a single connection, reads one request line, and answers with one fixed JSON
            // line. Any failure is rethrown inside the thread.
            Thread fake = new Thread(() -> {
                try (SocketChannel client = server.accept()) {
                    request[0] = new BufferedReader(new InputStreamReader(Channels.newInputStream(client))).readLine();
                    Channels.newOutputStream(client).write("{\"1\":32778,\"22\":true,\"23\":-2}\n".getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            fake.start();
            assertFalse(TRemount.remount(context, file.getPath(), true));
            // Joining the thread makes sure it has finished and that its write to request[0] is
            // visible before the check.
            fake.join();
            assertTrue(request[0].startsWith("{\"1\":10,"));
        } finally {
            // The link is removed even when an assertion fails, so a later test cannot connect to
            // a socket that is already closed. The lock and the server socket are closed by the
            // try-with-resources.
            Files.deleteIfExists(socket);
        }
    }
}
