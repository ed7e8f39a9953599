/*
 * Checks SpConfig's defaults and that each setter's value is read back, and ReadManifest's
 * meta-data lookups for the application, an activity, a service and a receiver. Component entries
 * are registered with Robolectric's package manager, first with a one-entry bundle and then with
 * null meta-data; a null bundle must give null, and for the application value 0.
 */
package com.galrevik.editor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void spConfigDefaultsAndStoredValues() {
        // The default current directory is the SD card folder, which depends on external storage
        // being mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(SpConfig.isFirstLaunch(context));
        assertTrue(SpConfig.isRootOpened(context));
        assertTrue(SpConfig.allowInfocUpload(context));
        assertFalse(SpConfig.isRecommendedFileManager(context));
        assertEquals(0, SpConfig.getRootPort(context));
        assertEquals(Utils.getSdCardDir(), SpConfig.getCurrentDir(context));

        // Each setter is followed by its getter below, so every stored value must replace its
        // default.
        SpConfig.disableFirstLaunch(context);
        SpConfig.setRootOpen(context, false);
        SpConfig.setAllowInfocUpload(context, false);
        SpConfig.setRecommendedFileManager(context);
        SpConfig.setRootPort(context, 9012);
        SpConfig.setCurrentDir(context, "/data");
        assertFalse(SpConfig.isFirstLaunch(context));
        assertFalse(SpConfig.isRootOpened(context));
        assertFalse(SpConfig.allowInfocUpload(context));
        assertTrue(SpConfig.isRecommendedFileManager(context));
        assertEquals(9012, SpConfig.getRootPort(context));
        assertEquals("/data", SpConfig.getCurrentDir(context));
    }

    /**
     * A bundle whose only entry maps "key" to the given value.
     */
    private static Bundle meta(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("key", value);
        return bundle;
    }

    @Test
    public void readManifestMetaData() {
        ReadManifest manifest = ReadManifest.getInstance();
        // The test manifest's application meta-data must hold rootServerCode as 1.
        assertEquals(1, manifest.getMetaApplication(context, "rootServerCode"));

        // The activity is built but not started; it serves only as the component to look up.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = context.getPackageName();
        activityInfo.name = Activity.class.getName();
        activityInfo.metaData = meta("activity");
        // Registered under the activity's own class name so the lookup finds this entry;
        // registering again with null meta-data must give null, not an exception.
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activityInfo);
        assertEquals("activity", manifest.getMetaActivity(activity, "key"));
        activityInfo.metaData = null;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activityInfo);
        assertNull(manifest.getMetaActivity(activity, "key"));

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = context.getPackageName();
        serviceInfo.name = Service.class.getName();
        serviceInfo.metaData = meta("service");
        shadowOf(context.getPackageManager()).addOrUpdateService(serviceInfo);
        // Services and receivers are found by the class passed in, within the context's package.
        assertEquals("service", manifest.getMetaService(context, Service.class, "key"));
        serviceInfo.metaData = null;
        shadowOf(context.getPackageManager()).addOrUpdateService(serviceInfo);
        assertNull(manifest.getMetaService(context, Service.class, "key"));

        ActivityInfo receiverInfo = new ActivityInfo();
        receiverInfo.packageName = context.getPackageName();
        receiverInfo.name = BroadcastReceiver.class.getName();
        receiverInfo.metaData = meta("receiver");
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiverInfo);
        assertEquals("receiver", manifest.getMetaReceiver(context, BroadcastReceiver.class, "key"));
        receiverInfo.metaData = null;
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiverInfo);
        assertNull(manifest.getMetaReceiver(context, BroadcastReceiver.class, "key"));
        // IntentService is never registered, so its lookup must give null too.
        assertNull(manifest.getMetaService(context, android.app.IntentService.class, "key"));
        // Clearing the application's meta-data in the stored package info makes the int lookup
        // fall back to 0.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
        assertEquals(0, manifest.getMetaApplication(context, "rootServerCode"));
    }
}
