/*
 * Stand-in for the file manager's native library (NativeUtils), which can't be had here.
 * It answers the two calls the editor makes from plain Java: the mount list from /proc/mounts
 * and whether another process holds a lock on a file.
 */
package com.galrevik.filemanager.nativeinterface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;

public class NativeUtils {

    /** The mount points listed in /proc/mounts, or null when it can't be read. */
    public static List<String> listMounts() {
        List<String> mounts = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length > 1) {
                    mounts.add(fields[1]);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return mounts;
    }

    /** True while another process holds a lock on the file at path. */
    public static boolean checkFileLock(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            FileLock lock = file.getChannel().tryLock(0, Long.MAX_VALUE, true);
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
