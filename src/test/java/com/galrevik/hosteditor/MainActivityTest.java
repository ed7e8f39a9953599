package com.galrevik.hosteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galrevik.editor.NotepadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void rootedLauncherOpensHostsFileInEditorAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started intents instead of launching them, so the intent is read
        // back from the activity's shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotepadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("file:///system/etc/hosts"), started.getData());
        assertEquals("text/plain", started.getType());
        assertTrue(activity.isFinishing());
    }
}
