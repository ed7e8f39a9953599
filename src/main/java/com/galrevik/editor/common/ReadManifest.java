/*
 * Reads meta-data values declared in the manifest for the running activity, the application, a
 * service or a receiver, each through PackageManager with GET_META_DATA.
 */
package com.galrevik.editor.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * Stateless singleton. Each getter returns null (or 0) when the component or package is not found
 * or has no meta-data.
 */
public class ReadManifest {
	private final static ReadManifest inst = new ReadManifest();
	
	public static ReadManifest getInstance(){
		return inst;
	}
	
	private ReadManifest(){}
	
	/**
	 * Uses the activity's own component, so only that activity's meta-data is read; a missing key
	 * gives null from Bundle.getString.
	 */
	public String getMetaActivity(Activity context,String key){
		String value = null;
		try {
			ComponentName componentName = context.getComponentName();
			ActivityInfo info = 
					context.getPackageManager().getActivityInfo(
							componentName, PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				value = info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return value;
		
	}
	
	/**
	 * Bundle.getInt gives 0 both for a missing key and for a value of another type, so a 0 result
	 * can't be told apart from a real zero.
	 */
	public int getMetaApplication(Context context, String key) {
		int value = 0;
		try {
			String packageName = context.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				value = appInfo.metaData.getInt(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public String getMetaService(Context context, Class<?> clz,String key){
		String value = null;
		try {
			// The component is built from this context's package and the given class, so the
			// service must be declared in this app's manifest.
			ComponentName cn = new ComponentName(context, clz);
			ServiceInfo info = context.getPackageManager().
					getServiceInfo(cn, PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				value = info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Looked up like a service, but through getReceiverInfo, which returns an ActivityInfo.
	 */
	public String getMetaReceiver(Context context, Class<?> clz,String key){
		String value = null;
		try {
			ComponentName cn = new ComponentName(context, clz);
			ActivityInfo info = context.getPackageManager().
					getReceiverInfo(cn, PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				value = info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
}
