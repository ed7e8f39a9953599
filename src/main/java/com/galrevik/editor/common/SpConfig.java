/*
 * Stores a few app settings in the default SharedPreferences, each through a static getter and
 * setter pair that writes with commit. Defaults on read: first launch true, upload allowed true,
 * root opened true, root port 0, recommended false, and for the current directory
 * Utils.getSdCardDir().
 */
package com.galrevik.editor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SpConfig {
    public static final String FIRST_LAUNCH = "first_launch";
    /**
     * Private, so the current directory is reached only through getCurrentDir and setCurrentDir.
     */
    private static final String CURRENT_DIR = "current_dir";
    public static final String ROOT_PORT = "root_port";
    public static final String OPEN_ROOT = "open_root";
    public static final String IS_RECOMMENDED_FM = "is_recommended_fm";
    public static final String ALLOW_INFOC_UPLOAD = "allow_infoc_upload";
    
    public static void setAllowInfocUpload(Context context, boolean allow) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        // commit writes synchronously, so the value is stored when the call returns.
        sp.edit().putBoolean(ALLOW_INFOC_UPLOAD, allow).commit();
    }
    
    public static boolean allowInfocUpload(Context context) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        return sp.getBoolean(ALLOW_INFOC_UPLOAD, true);
    }
    
    public static String getCurrentDir(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Until a directory has been saved, the SD card directory from Utils is returned.
        return sp.getString(CURRENT_DIR, Utils.getSdCardDir());
    }
    
    public static void setCurrentDir(Context context, String dir) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        sp.edit().putString(CURRENT_DIR, dir).commit();
    }
        
    public static boolean isFirstLaunch(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// True until disableFirstLaunch has been called once.
		return sp.getBoolean(FIRST_LAUNCH, true);
    }
    
    public static void disableFirstLaunch(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(FIRST_LAUNCH, false).commit();
    }
    
    public static void setRootOpen(Context context, boolean isOpened) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        sp.edit().putBoolean(OPEN_ROOT, isOpened).commit();
    }
    
    public static boolean isRootOpened(Context context) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        // Defaults to true, so root counts as opened until set otherwise.
        return sp.getBoolean(OPEN_ROOT, true);
    }
    
    public static void setRootPort(Context context, int port) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        sp.edit().putInt(ROOT_PORT, port).commit();
    }
    
    public static int getRootPort(Context context) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        // 0 is also what comes back when no port has been saved.
        return sp.getInt(ROOT_PORT, 0);
    }
    
    public static boolean isRecommendedFileManager(Context context) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_RECOMMENDED_FM, false);
    }
    
    /**
     * Only sets the flag to true; nothing in this class clears it.
     */
    public static void setRecommendedFileManager(Context context) {
        SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
        sp.edit().putBoolean(IS_RECOMMENDED_FM, true).commit();
    }
}
