/*
 * A Robolectric test used as a launcher: it registers a stub media provider, opens the app from
 * its launcher intent or by viewing the file named in the file system property, waits for loading
 * to end and draws one frame. It then prints the activity shown, its action bar title, the start
 * of the editor text, open alert dialogs with their buttons and the latest toast, and saves the
 * frame as a PNG.
 */
package com.galrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.TextView;

import com.galrevik.hosteditor.MainActivity;
import com.galrevik.stubs.MediaProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as Android does (or, with -Dfile=PATH, opens that file through
 * TomiIntent.ACTION_VIEW), draws its window, prints what the screen shows and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The stub answers the "media" authority, so the app's media store queries have a provider
        // under Robolectric.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        String file = System.getProperty("file");
        Activity activity;
        // An unset and an empty property both mean a normal launch.
        if (file == null || file.isEmpty()) {
            activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
            // Only this branch settles here, as Host.view settles before it returns.
            Host.settle(activity);
        } else {
            // getAbsoluteFile resolves a relative path against the working directory before the
            // file Uri is built from it.
            activity = Host.view(new File(file).getAbsoluteFile());
        }
        Bitmap screen = Host.draw(activity);

        System.out.println("=== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        // The title is printed only for AppCompat activities that have a support action bar.
        if (activity instanceof android.support.v7.app.AppCompatActivity
                && ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("title: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        TextView text = activity.findViewById(com.galrevik.editor.R.id.textView);
        if (text != null) {
            System.out.println("--- text (" + text.getText().length() + " chars) ---");
            String shown = text.getText().toString();
            // Text over 2000 chars is cut with a [...] marker, e.g. a 5000-char text prints its
            // first 2000, while the count above still gives 5000.
            System.out.println(shown.length() > 2000 ? shown.substring(0, 2000) + "\n[...]" : shown);
            System.out.println("---");
        }
        // isShowing keeps only the dialogs still open among those ever shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("dialog: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    // AlertDialog hides a button it was given no text for, so only the buttons the
                    // dialog set are printed.
                    if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
                        System.out.println("  [" + button.getText() + "]");
                    }
                }
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // A relative path, so the PNG lands in the target folder under the working directory,
        // which must already exist for the stream to open.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
