/*
 * Asks a root server through RootClient to remount the partition holding a path, and reads
 * /proc/mounts to tell whether that partition is mounted read-only. remount starts the server with
 * TRootServerStartup, sends the path with an rw or ro action, and retries for up to STARTUP_WAIT
 * only when start returned true. asynRemount runs remount on a new thread and posts the result to
 * the main looper.
 */
package com.galrevik.editor.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galrevik.editor.common.SpConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Remounts the partition of a file read-write or read-only through the root server. */
public class TRemount {
    /** How long a freshly started server is given to come up. */
    private static final long STARTUP_WAIT = 8000;

    public interface OnRemountListener {
        void onRemountFinish(boolean suc);
    }

    /** The mount that holds the path (the longest mount point containing it) is mounted ro. */
    public static boolean isReadOnlyPartition(String path) {
        String bestPoint = null;
        boolean readOnly = false;
        // Each /proc/mounts line is space-separated: device, mount point, type, options and more,
        // so fields[1] is the mount point and fields[3] the comma-separated options.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 4 || !contains(fields[1], path)) {
                    continue;
                }
                // With >= a later line with an equally long mount point replaces an earlier one,
                // so the last listed entry decides; e.g. for /system/app/x, /system wins over /.
                if (bestPoint == null || fields[1].length() >= bestPoint.length()) {
                    bestPoint = fields[1];
                    // Commas on both ends match ro only as a whole option, so "rw,noatime" or
                    // "errors=remount-ro" don't count as read-only.
                    readOnly = ("," + fields[3] + ",").contains(",ro,");
                }
            }
        } catch (IOException e) {
            // A mounts file that can't be read reports the path as writable.
            return false;
        }
        return readOnly;
    }

    private static boolean contains(String mountPoint, String path) {
        // Matching at a slash boundary keeps /system from claiming /systemx, while "/" holds every
        // path.
        return mountPoint.equals("/") || path.equals(mountPoint) || path.startsWith(mountPoint + "/");
    }

    public static boolean remount(Context context, String path, boolean writable) {
        boolean started = TRootServerStartup.start(context);
        RootClient client = new RootClient(context, SpConfig.getRootPort(context));
        String request;
        try {
            JSONObject data = new JSONObject();
            data.put(RAProtocolKeyMap.File.PATH, path);
            data.put(RAProtocolKeyMap.Remount.ACTION, writable
                    ? RAProtocolKeyMap.Remount.VAL_MOUNT_RW : RAProtocolKeyMap.Remount.VAL_MOUNT_RO);
            request = RootClient.genRequestJson(RAProtocolId.REQ_REMOUNT, data.toString());
        } catch (JSONException e) {
            return false;
        }
        // The deadline is set before the first try, so the retries, request time included, stop
        // roughly STARTUP_WAIT later.
        long deadline = System.currentTimeMillis() + STARTUP_WAIT;
        String reply = client.request(request);
        // Polls every 200 ms only when start returned true; otherwise one failed connect ends with
        // false.
        while (reply == null && started && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return false;
            }
            reply = client.request(request);
        }
        try {
            // Success needs only the Response.SUCCEED key to be present, whatever its value; a
            // reply that isn't JSON counts as failure.
            return reply != null && new JSONObject(reply).has(RAProtocolKeyMap.Response.SUCCEED);
        } catch (JSONException e) {
            return false;
        }
    }

    public static void asynRemount(final Context context, final String path, final boolean writable,
            final OnRemountListener listener) {
        // Bound to the main looper, so the listener runs on the UI thread whatever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final boolean result = remount(context, path, writable);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRemountFinish(result);
                        }
                    });
                }
            }
        }.start();
    }
}
