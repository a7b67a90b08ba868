/*
 * Stores a download's data in a file named by a location and path, resolved through IOUtils.
 * Download calls openOutput on its transfer thread, which creates a temporary file in the target's
 * folder. closeOutput then renames that file over the target on success, or deletes it otherwise.
 * The request carries the context, location and path, and its createDownload returns this class,
 * so a manager given such a request builds a DiskDownload.
 */
package org.weltalor.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.weltalor.util.IOUtils;

/**
 * A download that stores its data in a file: path in location (see IOUtils). The data goes to a
 * temporary file first, which replaces the file only once everything has arrived.
 */
public class DiskDownload extends Download {

    public static class Request extends Download.Request {
        protected final Context context;
        protected final int location;
        protected final String path;

        public Request(URL remoteURL, Context context, int location, String path) {
            super(remoteURL);
            this.context = context;
            this.location = location;
            this.path = path;
        }

        @Override
        Download createDownload() {
            return new DiskDownload(this);
        }
    }

    /**
     * Set by openOutput and used by closeOutput of the same transfer; it is null until the
     * transfer opens its output.
     */
    private File tempFile;

    public DiskDownload(Request request) {
        super(request);
    }

    private Request getDiskRequest() {
        return (Request) request;
    }

    /**
     * @return the path in the request's location, as the request gave it
     */
    @Override
    public String getLocalFileName() {
        return getDiskRequest().path;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        Request r = getDiskRequest();
        return IOUtils.GetInputStream(r.location, r.path, r.context);
    }

    @Override
    protected OutputStream openOutput() throws IOException {
        Request r = getDiskRequest();
        File folder = IOUtils.GetFile(r.location, r.path, r.context).getParentFile();
        folder.mkdirs();
        // The temp file sits in the target's own folder, so the later rename does not move it to
        // another folder; createTempFile picks a fresh name each time.
        tempFile = File.createTempFile("download", ".part", folder);
        return new FileOutputStream(tempFile);
    }

    @Override
    protected void closeOutput(boolean complete) throws IOException {
        Request r = getDiskRequest();
        File file = IOUtils.GetFile(r.location, r.path, r.context);
        if(!complete) {
            tempFile.delete();
        } else if(!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Cannot write " + file);
        }
    }
}
