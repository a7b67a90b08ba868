/*
 * Collects the response in a ByteArrayOutputStream while Download's transfer runs, and keeps the
 * bytes only if the transfer completed. getInputStream then serves a fresh stream over the same
 * bytes on each call.
 */
package org.weltalor.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A download that keeps its data in memory.
 */
public class MemoryDownload extends Download {

    public static class Request extends Download.Request {
        public Request(URL remoteURL) {
            super(remoteURL);
        }
    }

    private ByteArrayOutputStream buffer;
    /**
     * Written on the transfer thread and read from other threads, hence volatile; it stays null
     * after a failed transfer, so getInputStream throws.
     */
    private volatile byte[] data;

    public MemoryDownload(Download.Request request) {
        super(request);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if(data == null) {
            throw new IOException("Not downloaded: " + getRemoteURL());
        }
        return new ByteArrayInputStream(data);
    }

    @Override
    protected OutputStream openOutput() {
        buffer = new ByteArrayOutputStream();
        return buffer;
    }

    @Override
    protected void closeOutput(boolean complete) {
        if(complete) {
            data = buffer.toByteArray();
        }
        buffer = null;
    }
}
