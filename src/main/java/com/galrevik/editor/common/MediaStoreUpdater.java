/*
 * Brings the external MediaStore in line with the file system after files change: rows for paths
 * that no longer exist are deleted, and paths that still exist are handed to
 * MediaScannerConnection for scanning. Either update overload wraps its input in a
 * FileUpdateHandler, which sorts local paths into missing and existing and turns the missing ones
 * into a SQL where clause. realUpdate then deletes with that clause before walking and scanning
 * the existing paths. Unless the instance is async, a SignalLocker kept in mLocker counts scan
 * requests up and scan callbacks down, so the caller blocks until all scans report or the timeout
 * passes.
 */
package com.galrevik.editor.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.editor.file.BaseFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 图片，视频，音频，文档刷新（删除）
 */
public class MediaStoreUpdater {

	static final private String TAG = "MediaStoreUpdater";
	private static final String VOLUME_NAME = "external";
	/**
	 * One listener serves every scan request, and it reads mLocker at callback time, so it counts
	 * against whichever locker realUpdate set last.
	 */
	private final ScanCompletedListener mScanCompletedListener = new ScanCompletedListener();
	/**
	 * Longest time in milliseconds that a synchronous update blocks waiting for scan callbacks.
	 */
	private static final long WAIT_TIMEOUT = 3000;
	private SignalLocker mLocker = null;
	/**
	 * When true no SignalLocker is created, so update returns as soon as scans are requested
	 * instead of waiting for them.
	 */
	private boolean mAsyncMode = false;
	
	public MediaStoreUpdater() { }
	
	public MediaStoreUpdater(boolean asyncMethod) {
		mAsyncMode = asyncMethod;
	}
	
	/**
	 * Blocking call: it throws when run on the main looper's thread, because in synchronous mode
	 * it can wait up to WAIT_TIMEOUT. A null or empty array does nothing, and bNoFolders decides
	 * how removals are built, as FileUpdateHandler describes.
	 */
	public synchronized void update(Context context, String[] filesToAddArg, boolean bNoFolders) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("this method cannot be run in main thread.");
		}

		if (filesToAddArg == null || filesToAddArg.length == 0) {
			return;
		}

		realUpdate(context, new FileUpdateHandler(context, filesToAddArg, bNoFolders));
	}
	
	/**
	 * Same as the array overload, but a BaseFile id can be used directly for removal, and existing
	 * paths are kept as given rather than made canonical.
	 */
	public synchronized void update(Context context, List<BaseFile>baseFileList, boolean bNoFolders) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("this method cannot be run in main thread.");
		}

		if (baseFileList == null || baseFileList.size() == 0) {
			return;
		}
		
		realUpdate(context, new FileUpdateHandler(context, baseFileList, bNoFolders));
	}
		
	private void realUpdate(Context context, FileUpdateHandler fuh) {
		// 1. remove
		if (fuh.getRemoveWhereArgs() != null) {
			// The handler never returns null here; when there is nothing to remove it returns an
			// empty clause, which removeStore drops.
			removeStore(context, fuh.getRemoveWhereArgs());
		}
		
		// 2. update
		if (fuh.getExistsFiles() != null) {
			String[] pathList = fuh.getExistsFiles();
			// The counter starts at 0. Each scan request posts +1 per file and each completion
			// callback posts -1. In async mode no locker is made and nothing waits.
			mLocker = mAsyncMode ? null : new SignalLocker(0, WAIT_TIMEOUT);

			for (String path : pathList) {
				updateMediaStore(context, path);
			}
			
			// wait for all task over!
			if (mLocker != null && !mAsyncMode) {
				// setCompleted must come after every post for this batch, because the locker wakes
				// the waiter only once the counter is at or below zero and completion is marked;
				// with no files scanned the counter is 0 and lock returns at once.
				mLocker.setCompleted();
				mLocker.lock();
			}			
		}
	}

	private void removeStore(Context context, String where) {
		// getRemoveWhereArgs returns an empty string when it has neither ids nor paths, and that
		// means nothing to remove.
		if (where == null || where.equals("")) {
			return;
		}
		final ContentResolver cr = context.getContentResolver();
		final Uri uri = MediaStore.Files.getContentUri(VOLUME_NAME);

		// Deletes from the external files table, which covers images, video, audio and other files
		// alike; the clause carries its values inline, so no selection args are passed.
		cr.delete(uri, where, null);
	}

	/**
	 * Scans one path and, for a directory, its whole subtree: files directly inside a directory go
	 * out in one scanFile request, and each subdirectory gets a recursive call. Directories
	 * themselves are not passed to the scanner. A directory holding .nomedia is skipped with
	 * everything below it, and a plain file is skipped when its own directory holds .nomedia.
	 * Example: /d with files a and b and subfolder e holding c posts +2 for /d, then +1 for /d/e.
	 */
	private void updateMediaStore(Context context, String path) {
		List<String> fileList = new ArrayList<String>();
		List<String> folderList = new ArrayList<String>();
		File file = new File(path);
		if (!file.exists()) {
			return ;
		}
		
		if (file.isDirectory()) {
			File fNoMedia = new File(file.getPath() + File.separator + ".nomedia");
			// should ignore
			if (fNoMedia.exists()) {
				return;
			}
			
			File[] subFiles = file.listFiles();
			// listFiles returns null when the directory can't be read.
			if (subFiles == null) {
				return;
			}

			for (File subFile : subFiles) {
				if (subFile.isDirectory()) { // folder
					folderList.add(subFile.getPath());
				} else { // file
					fileList.add(subFile.getPath());
				}
			}
		} else {
			File fNoMedia = new File(file.getParent() + File.separator + ".nomedia");
			// should ignore
			if (fNoMedia.exists()) {
				return;				
			}			
			
			fileList.add(file.getPath());
		}

		if (fileList.size() > 0) {
			String[] filePaths = new String[fileList.size()];
			fileList.toArray(filePaths);
			// Counted before scanFile, so the counter is already raised when callbacks for these
			// paths post -1.
			if (mLocker != null && !mAsyncMode) {
				mLocker.post(filePaths.length);
			}
			Log.d(TAG, "Reqest scan:" + filePaths);
			MediaScannerConnection.scanFile(context, filePaths, null, mScanCompletedListener);
		}
		for (String folderPath : folderList) {
			updateMediaStore(context, folderPath);
		}
	}

	/**
	 * Built once per update call and then read by realUpdate. Only paths that pass
	 * Utils.isLocalPath are considered. Existing paths go to mExistsPathList, and missing ones
	 * become removals: either MediaStore ids in mFileIdListToRemove or, with mNoFolders, paths
	 * grouped by parent directory in mPathMapToRemove.
	 */
	private static class FileUpdateHandler {

		private Context mContext = null;
		private Map<String, List<String>> mPathMapToRemove = new HashMap<String, List<String>>();
		private List<Long> mFileIdListToRemove = new ArrayList<Long>();		
		private List<String> mExistsPathList = new ArrayList<String>();
		/**
		 * When false, removing an id also removes every row below it through the parent column,
		 * and paths are resolved to ids; when true, paths are matched by _data only.
		 */
		private boolean mNoFolders = false;
		
		public FileUpdateHandler(Context context, String[] filesToAdd, boolean bNoFolders) {
			mContext = context;
			mNoFolders = bNoFolders;
			
			List<String> tmpList = new ArrayList<String>();
			String[] originalRemoveFiles = null;
			String[] convertedRemoveFiles = null;
			for (String filePath : filesToAdd) {
				if (Utils.isLocalPath(filePath)) {
					File file = new File(filePath);
					if (!file.exists()) {
						tmpList.add(filePath);
					} else {
						try {
							// A path whose canonical form can't be read is dropped from scanning.
							mExistsPathList.add(file.getCanonicalPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (tmpList.size() > 0) {
				originalRemoveFiles = new String[tmpList
						.size()];
				tmpList.toArray(originalRemoveFiles);
				// Missing paths pass through MediaStorePathConvert before they are turned into
				// removals.
				convertedRemoveFiles = MediaStorePathConvert.getInstance(mContext).convert(originalRemoveFiles);
				for (String removeFile : convertedRemoveFiles) {
					addToRemoveFile(removeFile);
				}
			}
		}

		public FileUpdateHandler(Context context, List<BaseFile>baseFileList, boolean bNoFolders) {
			mContext = context;
			mNoFolders = bNoFolders;
			
			List<BaseFile> tmpList = new ArrayList<BaseFile>();
			List<BaseFile> baseFileToRemove = null;
			for (BaseFile baseFile : baseFileList) {
				if (Utils.isLocalPath(baseFile.getPath())) {
					File file = new File(baseFile.getPath());
					if (!file.exists()) {
						long id = baseFile.getId();
						// A known id skips the path lookup; an id of 0 or less counts as unknown
						// and goes through the path route.
						if (id > 0) {
							addToRemoveFile(id);
						} else {
							tmpList.add(baseFile);
						}
					} else {
						mExistsPathList.add(baseFile.getPath());
					}
				}
			}

			baseFileToRemove = MediaStorePathConvert.getInstance(mContext).convert(tmpList);
			for (BaseFile removeFile : baseFileToRemove) {
				addToRemoveFile(removeFile.getPath());
			}
		}
		
		public String[] getExistsFiles() {
			String[] ret = new String[mExistsPathList.size()];
			mExistsPathList.toArray(ret);
			return ret;
		}
		
		/**
		 * Builds a where clause for the files table from both removal sources, joined by OR.
		 * Example: ids 5 and 9 plus path /a/x under folder /a whose row id is 7 give (_id IN
		 * (5,9)) OR ((parent=7 AND _data IN ('/a/x'))). With neither source the result is an empty
		 * string, never null. Single quotes inside paths are doubled to keep each SQL literal
		 * intact.
		 */
		public String getRemoveWhereArgs() {
			StringBuffer sb = new StringBuffer();
			StringBuffer idListBuffer = new StringBuffer();
			StringBuffer pathListBuffer = new StringBuffer();
			
			int idListSize = mFileIdListToRemove.size();
			for (int i = 0; i < idListSize; i++) {
				idListBuffer.append(i > 0 ? "," : "(_id IN (");
				idListBuffer.append(mFileIdListToRemove.get(i));
			}
			if (idListBuffer.length() > 0) {
				idListBuffer.append("))");
			}
			
			Set<String> strPathMapKeys = mPathMapToRemove.keySet();
			boolean first = true;
			for (String key : strPathMapKeys) {
				// When the folder has a row, parent=id narrows the match; when it has none (id 0),
				// only _data is matched.
				long id = getIdWithPath(key);
				pathListBuffer.append(first ? "(" : " OR ");
				first = false;
				pathListBuffer.append("(" + (id > 0 ? ("parent=" + id + " AND ") : "") 
						+ "_data IN (");
				List<String> pathList = mPathMapToRemove.get(key);
				int pathListSize = pathList.size();
				for (int i = 0; i < pathListSize; i++) {
					pathListBuffer.append(i > 0 ? "," : "");
					pathListBuffer.append("'" + pathList.get(i).replace("'", "''") + "'");
				}
					
				pathListBuffer.append("))");
			}
			if (pathListBuffer.length() > 0) {
				pathListBuffer.append(")");
			}
			sb.append(idListBuffer);
			sb.append(sb.length() > 0 && pathListBuffer.length() > 0 ? " OR " : "");
			sb.append(pathListBuffer);
			return sb.toString();
		}
		
		// add file id to remove list
		private void addToRemoveFile(long id) {
			// Recursion walks the whole subtree: each child id found through the parent column is
			// added and its own children are queried in turn, so a folder with 2 files and 1
			// subfolder of 3 files adds 7 ids.
			mFileIdListToRemove.add(id);
			
			// also remove the child entries unless folders are excluded
			if (!mNoFolders) {
				String[] columns = { BaseColumns._ID };
				String whereClause = "parent";
				whereClause += "=" + id;
				
				final ContentResolver cr = mContext.getContentResolver();
				final Uri uri = MediaStore.Files.getContentUri(VOLUME_NAME);
				Cursor cursor = cr.query(uri, columns, whereClause, null, null);
				if (CursorUtil.moveToFirst(cursor)) {				
					do {
						long childId = cursor.getLong(0);
						addToRemoveFile(childId);
					} while (cursor.moveToNext());
				}
				CursorUtil.close(cursor);
			}
		}
		
		// add file path to remove list
		private void addToRemoveFile(String path) {
			if (mNoFolders) {
				File file = new File(path);
				String parentPath = file.getParent();
				if (mPathMapToRemove.get(parentPath) == null) {
					mPathMapToRemove.put(parentPath, new ArrayList<String>());
				}			
				mPathMapToRemove.get(parentPath).add(path);
				
			} else {
				// A path with no MediaStore row (id 0) is dropped, since it has no row to delete.
				long id = getIdWithPath(path);
				if (id > 0) {
					addToRemoveFile(id);
				}
			}
		}
		
		// get file id with file path
		private long getIdWithPath(String strRemovePath) {
			// 0 means no row matched; the match is on the exact _data string, with single quotes
			// doubled.
			long ret = 0;
			String[] columns = { BaseColumns._ID };
			String whereClause = "_data='" + strRemovePath.replace("'", "''") + "'";
			
			final ContentResolver cr = mContext.getContentResolver();
			final Uri uri = MediaStore.Files.getContentUri(VOLUME_NAME);
			Cursor cursor = cr.query(uri, columns, whereClause, null, null);
			if (CursorUtil.moveToFirst(cursor)) {
				ret = cursor.getLong(0);
			}
			
			CursorUtil.close(cursor);
			return ret;
		}
	}
	
	/**
	 * Called once per scanned path, and each call posts -1 to balance the +1 that updateMediaStore
	 * posted for it.
	 */
	private class ScanCompletedListener implements
			MediaScannerConnection.OnScanCompletedListener {
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.i(TAG, "SCAN COMPLETED, FILE:" + path);
			if (mLocker != null && !mAsyncMode) {
				mLocker.post(-1);
			}
		}
	}
}
