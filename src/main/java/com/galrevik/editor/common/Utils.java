package com.galrevik.editor.common;

import android.app.Activity;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.galrevik.filemanager.nativeinterface.NativeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for path strings, storage locations, stream copying and the soft keyboard.
 */
public class Utils
{
    /** get file name */
    public static String getFileNameFromPath(String strPath)
    {
        if(strPath == null){
            return null;
        }
        
        // Drops one trailing slash so a directory path still yields its last segment: "/a/b/"
        // gives "b", and "/" gives an empty string.
        if(strPath.endsWith("/")){
            strPath = strPath.substring(0, strPath.length() - 1);
        }
        
        int iSlash = strPath.lastIndexOf("/");
        if(iSlash != -1){
            return strPath.substring(iSlash + 1);
        }else{
            return strPath;
        }
    }
    
    /**
     * Text after the last dot, without the dot: "a.tar.gz" gives "gz", no dot gives "" and null
     * gives null. The last dot anywhere in the string counts, so a dot in a directory name is
     * found when the file name has none.
     */
    public static String getFileSuffix(String strFileName){
        if(strFileName == null){
            return null;
        }
        
        int iDot = strFileName.lastIndexOf(".");
        if(iDot != -1){
            return strFileName.substring(iDot + 1);
        }else{
            return "";
        }
    }
    
    /**
     * Expects a non-null path. Strips only the last suffix and its dot: "/x/b.tar.gz" gives
     * "b.tar".
     */
    public static String getFileNameWithoutSuffix(String strPath){
        String strFileName = getFileNameFromPath(strPath);
        // a name without a dot has no suffix to strip
        if(strFileName.lastIndexOf(".") == -1){
            return strFileName;
        }
        String strSuffix = getFileSuffix(strFileName);
        return strFileName.substring(0, strFileName.length() - strSuffix.length() - 1);
    }
    
    /**
     * The parent as java.io.File reports it, which is null for a bare name with no separator.
     */
    public static String getFileParent(String strFilePath){
        if(strFilePath == null){
            return null;
        }
        File fileMe = new File(strFilePath);
        return fileMe.getParent();
    }
    
    /**
     * Removes at most one trailing slash. The path must not be null.
     */
    public static String removePathSlash(String strPath){
        if(strPath.endsWith("/")){
            return strPath.substring(0, strPath.length() - 1);
        }else{
            return strPath;
        }
    }
    
    /**
     * An unknown or empty suffix gives null from MimeTypeMap.
     */
    public static String getMimeTypeFromPath(String strPath){
        if(strPath == null){
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileSuffix(strPath));  
    }
    
    public static String getSdCardDir(){
        // Prefers the literal "/sdcard" whenever the external-storage set lists it. Otherwise this
        // is the mounted primary storage, or null when that is not mounted.
        if(TEnvironment.getExternalStorageDirectory().contains("/sdcard")){
            return "/sdcard";
        }else{
            return getExternalStorageDirectory();
        }
    }
    
    public static boolean isSDCardMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Path of the primary external storage, or null when its state is not MEDIA_MOUNTED.
     */
    public static String getExternalStorageDirectory()
    {
        String path = null;
        if(isSDCardMounted()){
            File rootFile = Environment.getExternalStorageDirectory();
            path = rootFile.getPath();
        }
        return path;
    }
    
    /**
     * Any null argument gives null. Equal target and replace return src unchanged without a prefix
     * check. Otherwise src must start with target or a RuntimeException is thrown: ("/sdcard/a",
     * "/sdcard", "/mnt/x") gives "/mnt/x/a".
     */
    public static String replaceFirstStr(String src, String target, String replace){
        if(src == null || target == null || replace == null){
            src = null;
        }else if(!target.equals(replace)){
            if(src.startsWith(target))
                src = replace + src.substring(target.length());
            else
                throw new RuntimeException("target str invalid!");
        }
        
        return src;
    }
    
    /**
     * Overwrites destFile and closes both streams, including the caller's input stream. Returns
     * false if reading, writing or closing fails.
     */
    public static boolean copy(InputStream srcFile, String destFile){
        BufferedInputStream in  = null;
        BufferedOutputStream out = null;
        boolean result = false;
        try{
            in  = new BufferedInputStream(srcFile);
            out = new BufferedOutputStream(new FileOutputStream(new File(destFile)));
            byte[] buffer = new byte[1024*4];
            int len;
            while( (len = in.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
            out.flush();
            result = true;
        }catch(IOException e){
            e.printStackTrace();
        }
        finally{
            try{
                if(in != null){
                    in.close();
                }
            }catch(IOException e){
                e.printStackTrace();
                result = false;
            }
            try{
                if(out != null){
                    out.close();
                }
            }catch(IOException e){
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }
    
    /**
     * The focused view supplies the window token, so with nothing focused this does nothing.
     */
    public static void hideSoftKeyboard(Activity activity){
        if(activity.getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
        }
    }
    
    /**
     * toggleSoftInput flips the current state, so a call while the keyboard is up can hide it.
     * Nothing happens while the input method manager reports itself inactive.
     */
    public static void showSoftKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    public static boolean isLocalPath(String path){
        return true;
    }
    
    public static boolean isEmptyStr(String str){
        return (str == null || str.isEmpty());
    }
    
    /**
     * Fallback scan that returns writable directories directly under /mnt. Gives an empty list
     * when /mnt cannot be listed.
     */
    private static List<String> _old_getSdcardRoot()
    {
        List<String> ret = new ArrayList<String>();
        File mnt = new File("/mnt"); /* Carefully use this. */
        String[] strFilesList = mnt.list();
        if(strFilesList == null){
            return ret;
        }
        for(String strFileName: strFilesList){
            File file = new File(mnt.getPath() + File.separator + strFileName);
            if(!file.isDirectory() || !file.canWrite()){
                continue;
            }
            ret.add(file.getPath());
        }
        return ret;
    }
    
    /** get the extern sdcard path */
    public static List<String> getSdcardRoot()
    {
        // A null list from the native call sends the search to the /mnt scan below.
        List<String> allMountPoints = NativeUtils.listMounts();
        List<String> ret;
        if(allMountPoints != null){
            List<String> availablePoints = new ArrayList<String>();
            for(String strMountPoint: allMountPoints){
                File file = new File(strMountPoint);
                File canonicalFile = null;
                try {
                    canonicalFile = file.getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Skips entries whose canonical form cannot be resolved and ones that are not
                // writable directories. Kept entries are stored in canonical form, so links to one
                // place compare equal.
                if(canonicalFile == null || !file.isDirectory() || !file.canWrite()){
                    continue;
                }
                availablePoints.add(canonicalFile.getPath());
            }
            
            // sort by the length of strings, shortest first
            Collections.sort(availablePoints, new Comparator<String>(){
                @Override
                public int compare(String left, String right) {
                    // Equal lengths keep their input order, since Collections.sort is stable.
                    return Integer.valueOf(left.length()).compareTo(right.length());
                }
            });
            
            // keep only the mount points that do not start with an already picked one.
            // since the list is sorted, the shorter prefix paths are picked first.
            List<String> allSdcards = new ArrayList<String>();
            for(String strMountPoint: availablePoints){
                boolean isValid = true;
                for(String strExistsMountPoint: allSdcards){
                    // This is a plain string prefix test: once "/mnt/a" is picked, both "/mnt/a/b"
                    // and "/mnt/ab" are dropped.
                    if(strMountPoint.startsWith(strExistsMountPoint)){
                        isValid = false;
                        break;
                    }
                }
                if(isValid){
                    allSdcards.add(strMountPoint);
                }
            }
            
            // Paths in the external-storage set are left out here. The primary storage path is
            // then appended, so when mounted it always comes last.
            Set<String> externals = TEnvironment.getExternalStorageDirectory();
            ret = new ArrayList<String>();
            for(String strSdcard: allSdcards){
                if(!externals.contains(strSdcard)){
                    ret.add(strSdcard);
                }
            }
            
            // get the main sdcard path(sdcard0)
            String strMainSdcard = getExternalStorageDirectory();
            if(strMainSdcard != null){
                ret.add(strMainSdcard);
            }
        }else{
            ret = _old_getSdcardRoot();
        }
        
        return ret;
    }
}
