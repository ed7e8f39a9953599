package com.galrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the tests do on the screen: menu items, dialog buttons, and the clock running on. */
public final class ScreenActions {
    private ScreenActions() {}

    /** Lets the main thread's clock run on, drawing as it goes. */
    public static void run(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Host.draw(activity);
        }
    }

    /** The options menu item with that title, in the menu or its overflow. */
    public static MenuItem menuItem(Activity activity, int title) throws Exception {
        Field field = activity.getClass().getDeclaredField("mMenu");
        field.setAccessible(true);
        Menu menu = (Menu) field.get(activity);
        String wanted = activity.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Menu sub = item.hasSubMenu() ? item.getSubMenu() : null;
            for (int j = 0; sub != null && j < sub.size(); j++) {
                if (sub.getItem(j).getTitle().toString().equals(wanted)) {
                    return sub.getItem(j);
                }
            }
            if (item.getTitle().toString().equals(wanted)) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + wanted);
    }

    public static void clickDialogButton(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
