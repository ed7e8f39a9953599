/*
 * Talks to a root server over a filesystem-namespace Unix socket whose path TRootServerStartup
 * derives from the context and a serial. Each request opens a new connection, writes the JSON and
 * a newline, reads one UTF-8 reply line and closes the socket; genRequestJson wraps an id and a
 * data string into that JSON.
 */
package com.galrevik.editor.file;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/** Sends one request line to the root server's socket of a serial and reads its reply line. */
public class RootClient {
    private static final String TAG = RootClient.class.getSimpleName();
    private final String mSocketPath;

    public RootClient(Context context, int serial) {
        mSocketPath = TRootServerStartup.getRootServerDomainPath(context, serial);
    }

    public static String genRequestJson(long id, String data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(RAProtocolKeyMap.PROTOCOL_ID, id);
        json.put(RAProtocolKeyMap.DATA, data);
        return json.toString();
    }

    /** The reply line, or null where the server can't be reached or gives none. */
    public String request(String json) {
        LocalSocket socket = new LocalSocket();
        try {
            // FILESYSTEM makes mSocketPath a path on disk rather than an abstract name; a missing
            // or refusing socket throws IOException, which yields null.
            socket.connect(new LocalSocketAddress(mSocketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            OutputStream out = socket.getOutputStream();
            out.write((json + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // readLine gives null when the server closes the connection without sending a line.
            return reader.readLine();
        } catch (IOException e) {
            Log.d(TAG, "request failed: " + e.getMessage());
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
