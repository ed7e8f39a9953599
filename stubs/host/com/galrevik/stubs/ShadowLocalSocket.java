/*
 * Stand-in for the device's android.net.LocalSocket under Robolectric, whose host can't connect
 * one: a shadow that connects to a FILESYSTEM-namespace socket through the JDK's Unix-domain
 * SocketChannel, so RootClient can talk to the root server here. A path that links to the socket
 * (as the root server stand-in makes where the path is too long for the host) is followed.
 */
package com.galrevik.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            Path path = Paths.get(endpoint.getName());
            channel.connect(UnixDomainSocketAddress.of(Files.isSymbolicLink(path) ? Files.readSymbolicLink(path) : path));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
