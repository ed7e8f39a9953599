package com.galrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.galrevik.editor.file.TomiIntent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: starting activities as Android does, and drawing. */
public final class Host {
    private Host() {}

    /** Starts the activity the intent names or resolves to, and hands on each one it starts. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        while (true) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolve(intent);
            Activity activity = (Activity) Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            System.out.println(name + " started " + next + (activity.isFinishing() ? " and finished" : ""));
            intent = next;
        }
    }

    private static String resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info.activityInfo.name;
    }

    /** Opens a file as another app does, through TomiIntent.ACTION_VIEW, and waits for its load. */
    public static Activity view(File file) throws Exception {
        Activity activity = launch(new Intent(TomiIntent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
        settle(activity);
        return activity;
    }

    /** Draws the activity's window once, as a screen would, and runs what is due. */
    public static Bitmap draw(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    /** Draws frame after frame, letting background work finish, until the condition holds. */
    public static void waitUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            draw(activity);
            Thread.sleep(10);
        }
        for (int i = 0; i < 8; i++) {
            draw(activity);
        }
    }

    /** Waits until the activity's progress bar is gone, its load or save being done. */
    public static void settle(Activity activity) throws InterruptedException {
        View progress = activity.findViewById(com.galrevik.editor.R.id.progress_bar);
        waitUntil(activity, () -> progress == null || progress.getVisibility() == View.GONE);
    }
}
