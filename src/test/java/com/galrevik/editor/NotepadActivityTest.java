/*
 * Drives NotepadActivity under Robolectric through what a user sees: a file opened into the
 * read-only text view, the retry-or-close dialog when opening fails, paging a large file as the
 * scroll view reaches its edges, editing and saving through an action mode, switching the text
 * encoding, and the back-button flow. Each test writes its file into the per-test temporary folder
 * and opens it with Host.view. It then checks the activity's views, private fields read by
 * reflection, the latest dialog and toast, and the bytes left on disk. Work that finishes later is
 * waited out with Host.settle, Host.draw or Host.waitUntil before any assertion.
 */
package com.galrevik.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrevik.Host;
import com.galrevik.ScreenActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotepadActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the bytes exactly as given, so each test decides the encoding the activity has to
     * read, for example GBK bytes in the encoding test.
     */
    private File write(String name, byte[] content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * The cast throws ClassCastException if Host.view started some other activity for the file.
     */
    private static NotepadActivity open(File file) throws Exception {
        return (NotepadActivity) Host.view(file);
    }

    /**
     * The read-only view that holds the text shown while not editing; the save test expects it to
     * show the saved text again after editing ends.
     */
    private static TextView text(NotepadActivity a) {
        return a.findViewById(R.id.textView);
    }

    /**
     * The editor view, which the tests expect to be VISIBLE only while the edit action mode is
     * open and GONE after leaving it.
     */
    private static EditText edit(NotepadActivity a) {
        return a.findViewById(R.id.textEdit);
    }

    @Test
    public void opensFileWithTitleTextAndMenu() throws Exception {
        // The action bar title must be the bare file name, and a small file is shown whole.
        NotepadActivity a = open(write("notes.txt", "first line\nsecond line\n".getBytes("UTF-8")));
        assertEquals("notes.txt", a.getSupportActionBar().getTitle());
        assertEquals("first line\nsecond line\n", text(a).getText().toString());
        // menuItem searches submenus as well, so these checks pass whether the item sits on the
        // bar or in the overflow.
        assertEquals(a.getString(R.string.action_edit), ScreenActions.menuItem(a, R.string.action_edit).getTitle());
        assertEquals(a.getString(R.string.action_encoding), ScreenActions.menuItem(a, R.string.action_encoding).getTitle());
    }

    @Test
    public void withoutUriToastsAndFinishes() {
        // An intent with no data gives the activity no file; it must toast the message and finish
        // during setup instead of crashing.
        NotepadActivity a = Robolectric.buildActivity(NotepadActivity.class, new Intent()).setup().get();
        assertEquals(a.getString(R.string.no_write_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void openFailedDialogTriesAgainAndCancelCloses() throws Exception {
        // The file is not created here, so the first open fails and the failure dialog is showing.
        File file = new File(tmp.getRoot(), "late.txt");
        NotepadActivity a = open(file);
        assertEquals(a.getString(R.string.file_open_failed), ScreenActions.dialogMessage());
        // Creating the file only now proves that the positive button reads the file again instead
        // of reusing the failed attempt.
        Files.write(file.toPath(), "now here\n".getBytes("UTF-8"));
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.settle(a);
        assertEquals("now here\n", text(a).getText().toString());

        // This file is never created, so the same dialog appears, and its negative button must
        // close the activity.
        NotepadActivity b = open(new File(tmp.getRoot(), "missing.txt"));
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    /** The line of the text view at a height of the scroll view's screen. */
    private static int lineAt(NotepadActivity a, int screenY) {
        // getLineForVertical wants a y inside the text view's layout, so the scroll offset is
        // added and the view's top and top padding are taken off.
        ScrollView scroll = a.findViewById(R.id.scrollView);
        TextView view = text(a);
        int line = view.getLayout().getLineForVertical(scroll.getScrollY() + screenY - view.getTop() - view.getTotalPaddingTop());
        String all = view.getText().toString();
        return Integer.parseInt(all.substring(view.getLayout().getLineStart(line) + 5, view.getLayout().getLineEnd(line) - 1));
    }

    private static void flingTo(NotepadActivity a, int y, String firstLine) throws Exception {
        ScrollView scroll = a.findViewById(R.id.scrollView);
        // Jumping straight to the edge and drawing puts the scroll view where a fling would end.
        scroll.scrollTo(0, y);
        Host.draw(a);
        // A lone ACTION_UP at (10, 10) with zero down and event times stands in for the end of a
        // fling; the test relies on that release at an edge to start paging.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lets 300 ms of main-thread time pass in 50 ms steps, drawing after each, before waiting
        // for the new window to show.
        ScreenActions.run(a, 300);
        Host.waitUntil(a, () -> text(a).getText().toString().startsWith(firstLine));
    }

    @Test
    public void scrollingToEdgesPagesAndKeepsReadingPlace() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Zero-padding gives every line the same 11 characters, 3000 lines make 33000, which
        // lineAt can parse and which is too big to show at once.
        for (int i = 0; i < 3000; i++) {
            sb.append(String.format("line %05d\n", i));
        }
        NotepadActivity a = open(write("big.txt", sb.toString().getBytes("UTF-8")));
        ScrollView scroll = a.findViewById(R.id.scrollView);
        String shown = text(a).getText().toString();
        assertTrue(shown.startsWith("line 00000\n") && shown.length() < sb.length());

        // The largest scroll offset: the content height less the viewport height.
        int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        scroll.scrollTo(0, bottom);
        Host.draw(a);
        int atBottom = lineAt(a, scroll.getHeight() / 2);
        flingTo(a, bottom, "line 00372\n");
        // The int arguments widen to the double overload, so 1 is a tolerance: the middle line may
        // move by one after paging.
        assertEquals(atBottom, lineAt(a, scroll.getHeight() / 2), 1);

        scroll.scrollTo(0, 0);
        Host.draw(a);
        int atTop = lineAt(a, scroll.getHeight() / 2);
        // Paging back up must bring the window back to the file's first line.
        flingTo(a, 0, "line 00000\n");
        // The view keeps the reading place, give or take the line of context that it adds.
        assertEquals(atTop, lineAt(a, scroll.getHeight() / 2), 1);
    }

    private static ActionMode mode(NotepadActivity a) throws Exception {
        // mMode is private, so it is read by reflection; the tests use it to check the action-mode
        // title and to end the mode without the back button.
        Field field = NotepadActivity.class.getDeclaredField("mMode");
        field.setAccessible(true);
        return (ActionMode) field.get(a);
    }

    @Test
    public void editAndSaveAskingOnlyForChangedText() throws Exception {
        // The text is changed in the first round only, so later rounds can show that cancelled and
        // unchanged edits leave the file alone.
        File file = write("hosts", "127.0.0.1 localhost\n".getBytes("UTF-8"));
        NotepadActivity a = open(file);
        a.onOptionsItemSelected(ScreenActions.menuItem(a, R.string.action_edit));
        assertEquals(View.VISIBLE, edit(a).getVisibility());
        assertEquals("127.0.0.1 localhost\n", edit(a).getText().toString());
        assertEquals("hosts", mode(a).getTitle());

        edit(a).setText("10.0.0.1 router\n");
        // Back with changed text must ask whether to save, naming the file.
        a.onBackPressed();
        assertEquals(a.getString(R.string.do_you_want_to_save_x, "hosts"), ScreenActions.dialogMessage());
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.settle(a);
        assertEquals("10.0.0.1 router\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(a.getString(R.string.file_save_success), ShadowToast.getTextOfLatestToast());
        // A save must pass the file's canonical path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getCanonicalPath()));
        assertEquals("10.0.0.1 router\n", text(a).getText().toString());

        a.onOptionsItemSelected(ScreenActions.menuItem(a, R.string.action_edit));
        edit(a).setText("dropped\n");
        // Ending the action mode directly must ask the same question as Back; the negative answer
        // drops the change.
        mode(a).finish();
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        Host.settle(a);
        assertEquals("10.0.0.1 router\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(View.VISIBLE, text(a).getVisibility());

        a.onOptionsItemSelected(ScreenActions.menuItem(a, R.string.action_edit));
        // Kept so the next check can prove that leaving an unchanged edit shows no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.onBackPressed();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, edit(a).getVisibility());
        // Back here only closes the editor; the activity stays open.
        assertFalse(a.isFinishing());
    }

    private static void chooseEncoding(NotepadActivity a, String name) throws Exception {
        a.onOptionsItemSelected(ScreenActions.menuItem(a, R.string.action_encoding));
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        EncodeListAdapter adapter = (EncodeListAdapter) list.getAdapter();
        // Every row whose name matches is clicked; if none matches, nothing is chosen and the
        // positive button keeps the current encoding.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(name)) {
                // getView with a null convertView returns a new row view; the test relies on a
                // click on it to select that encoding.
                adapter.getView(i, null, list).performClick();
            }
        }
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.settle(a);
    }

    @Test
    public void encodingChoiceDecodesAgain() throws Exception {
        String chinese = "中文文本，你好世界\n";
        // The file holds only GBK bytes, so the first check shows automatic detection decoding
        // them correctly.
        NotepadActivity a = open(write("gbk.txt", chinese.getBytes(Charset.forName("GBK"))));
        assertEquals(chinese, text(a).getText().toString());

        a.onOptionsItemSelected(ScreenActions.menuItem(a, R.string.action_encoding));
        EncodeListAdapter adapter = (EncodeListAdapter) ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
        assertEquals(5, adapter.getCount());
        // The adapter must report the encoding in use, here the detected GBK, and offer five
        // choices.
        assertEquals("GBK", adapter.getEncodeType());
        // Cancels so the dialog changes nothing before the real choices below.
        ScreenActions.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        chooseEncoding(a, "UTF-8");
        // Forcing UTF-8 onto GBK bytes must garble the text; choosing auto must detect GBK again
        // and restore it.
        assertNotEquals(chinese, text(a).getText().toString());
        chooseEncoding(a, a.getString(R.string.notepad_encode_auto));
        assertEquals(chinese, text(a).getText().toString());
    }

    @Test
    public void firstBackRecommendsFileManagerThenBackCloses() throws Exception {
        NotepadActivity a = open(write("a.txt", "a\n".getBytes("UTF-8")));
        // The first Back only shows the file-manager recommendation and leaves the activity open;
        // the second one finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.recommend_file_manager_msg), ScreenActions.dialogMessage());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
