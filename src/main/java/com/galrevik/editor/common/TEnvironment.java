package com.galrevik.editor.common;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 收集带有 ".com.galrevik.filemanager/is_sdcard" 标记的 sdcard 路径；
 * 标记会在主外部存储下创建
 */
public class TEnvironment {
	/**
	 * Common aliases of the primary storage. Each is added only if the marker can be seen through
	 * it.
	 */
	private static final String path[] = { "/sdcard", "/storage/sdcard0","/storage/emulated/0","/storage/emulated/legacy"};
	private static Set<String> externalStorageSet = null;
	
	/**
	 * Built once and then cached for the life of the process, unless primary storage is not
	 * mounted, when it is built again at the next call. The first build creates the marker
	 * under the primary storage, as a directory through mkdirs, so it is visible through any
	 * alias.
	 */
	public static synchronized Set<String> getExternalStorageDirectory() {
		if (externalStorageSet == null) {
			String externalStorage = Utils.getExternalStorageDirectory();
			String markFile = externalStorage + "/.com.galrevik.filemanager/" + "is_sdcard";
			File file = new File(markFile);
			if (externalStorage != null && !file.exists()) {
				file.mkdirs();
			}
			
			externalStorageSet = new HashSet<String>();
			if (externalStorage != null) {
				externalStorageSet.add(externalStorage);
			}
			for (int i = 0; i < path.length; i++) {
				file = new File(path[i] + "/.com.galrevik.filemanager/" + "is_sdcard");
				if (file.exists()) {
					externalStorageSet.add(path[i]);
				}
			}
			
			Set<String> result = externalStorageSet;
			if (externalStorage == null) {
				// built again once storage is mounted
				externalStorageSet = null;
			}
			return result;
		}
		
		return externalStorageSet;
	}
	
	/**
	 * Canonicalizes the path, then rewrites the first matching alias prefix to the primary storage
	 * path. For example, "/storage/emulated/legacy/a.txt" becomes "<primary>/a.txt". The set's
	 * iteration order decides which alias matches first.
	 */
	public static String getCanonicalFile(String file) {
		String fileConvertPath = null;
		try {
			fileConvertPath = new File(file).getCanonicalPath();
		} catch (IOException e) {
			// If canonicalization fails, the path is used as given.
			fileConvertPath = file;
			e.printStackTrace();
		}
		String externalStorage = Utils.getExternalStorageDirectory();
		Set<String> sdcardPathSet = getExternalStorageDirectory();
		for (String path : sdcardPathSet) {
			if (fileConvertPath.equals(path) || fileConvertPath.startsWith(path + "/")) {
				fileConvertPath = Utils.replaceFirstStr(fileConvertPath, path, externalStorage);
				break;
			}
		}
		
		return fileConvertPath;
	}
}
