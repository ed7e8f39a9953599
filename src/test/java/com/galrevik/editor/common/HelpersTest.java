/*
 * Checks three helpers: SignalLocker's blocking lock, TimeCostAnalyzer's per-step and total timing
 * logs, and ViewUtils.addOverflowItems putting menu items into an overflow submenu. Timing is
 * measured on the wall clock with wide bounds, and logs are read back through Robolectric's
 * ShadowLog.
 */
package com.galrevik.editor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.galrevik.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Returns how many wall-clock milliseconds lock() blocked.
     */
    private static long timeLock(SignalLocker locker) {
        long start = System.currentTimeMillis();
        locker.lock();
        return System.currentTimeMillis() - start;
    }

    @Test
    public void signalLockerOpensOnCountAndCompletionOrTimesOut() throws Exception {
        // With a count of 0 already reached and completion set, lock must return at once.
        SignalLocker open = new SignalLocker(0, 5000);
        open.setCompleted();
        assertTrue(timeLock(open) < 1000);

        // The second argument acts as the wait limit in ms: the uncompleted locker built with 300
        // below returns only after about that long.
        final SignalLocker released = new SignalLocker(1, 5000);
        released.setCompleted();
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            // post(-1) brings the count from 1 to 0 from another thread; the bounds of 250 to 4000
            // ms allow timer slack yet stay under the 5000 ms limit, so only this post can explain
            // the release.
            released.post(-1);
        }).start();
        long waited = timeLock(released);
        assertTrue(waited >= 250 && waited < 4000);

        // Without setCompleted the lock can only end by its 300 ms limit.
        SignalLocker notCompleted = new SignalLocker(0, 300);
        assertTrue(timeLock(notCompleted) >= 250);
    }

    @Test
    public void timeCostAnalyzerLogsStepsAndTotal() throws Exception {
        // Logs go under the tag "TimeCostAnalyzer-" plus the name: one line per completed step and
        // a final total.
        TimeCostAnalyzer analyzer = new TimeCostAnalyzer("load");
        Thread.sleep(20);
        analyzer.complete("read");
        Thread.sleep(20);
        analyzer.complete("show");
        analyzer.total();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TimeCostAnalyzer-load");
        assertEquals(3, logs.size());
        Matcher read = Pattern.compile("\\[step:read\\](\\d+)ms").matcher(logs.get(0).msg);
        Matcher show = Pattern.compile("\\[step:show\\](\\d+)ms").matcher(logs.get(1).msg);
        assertTrue(read.matches() && show.matches());
        int sum = Integer.parseInt(read.group(1)) + Integer.parseInt(show.group(1));
        assertTrue(Integer.parseInt(read.group(1)) >= 20);
        // The total must be exactly the sum of the step times logged, e.g. 21 and 20 give
        // "[total]41ms".
        assertEquals("[total]" + sum + "ms", logs.get(2).msg);
    }

    @Test
    public void overflowMenuHoldsItemsAndKeepsOrClearsOthers() {
        // The PopupMenu serves only to supply a real Menu instance.
        Menu menu = new PopupMenu(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication())).getMenu();
        menu.add("kept");
        // With false the existing item stays, giving it plus one overflow item that holds the
        // encoding entry and has an icon.
        ViewUtils.addOverflowItems(menu, false, R.string.action_encoding);
        assertEquals(2, menu.size());
        MenuItem overflow = menu.findItem(ViewUtils.OVERFLOW_MENUITEM_ID);
        assertEquals("Encoding", overflow.getSubMenu().getItem(0).getTitle());
        assertTrue(overflow.getIcon() != null);

        // Without the flag the other items are cleared, leaving only the overflow item with both
        // entries.
        ViewUtils.addOverflowItems(menu, R.string.action_edit, R.string.action_encoding);
        assertEquals(1, menu.size());
        assertEquals(2, menu.getItem(0).getSubMenu().size());
    }
}
