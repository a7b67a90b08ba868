/*
 * Runs one HTTP transfer on a shared thread pool and reports it to weakly held listeners on the
 * main thread. resume() submits transfer(), which posts Started and sends the form body when there
 * are post parameters. It then streams the response into the subclass's openOutput stream and
 * hands the outcome to closeOutput before posting Finished or Failed. All events go through one
 * main-looper Handler, so each listener gets them in the order transfer posted them. A Request
 * picks the subclass through createDownload, which gives MemoryDownload unless overridden.
 */
package org.weltalor.download;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.weltalor.listener.Listenable;
import org.weltalor.util.IOUtils;
import org.weltalor.util.Logger;

/**
 * One HTTP transfer: a GET, or a form POST once the request has post parameters. It runs on a
 * background thread from resume(); its listeners hear of it on the main thread. Subclasses say
 * where the data goes.
 */
public abstract class Download extends Listenable<Download.Listener> {

    public interface Listener {
        public void onDownloadStarted(Download download);
        /**
         * @param rate the part received so far, from 0 to 1; only sent when the size is known
         */
        public void onDownloadRate(Download download, float rate);
        public void onDownloadFinished(Download download);
        public void onDownloadFailed(Download download);
    }

    public static class Request {
        protected final URL remoteURL;
        private final Map<String, String> postParameters = new LinkedHashMap<String, String>();

        protected Request(URL remoteURL) {
            this.remoteURL = remoteURL;
        }

        public URL getRemoteURL() {
            return remoteURL;
        }

        /**
         * Makes the request a form POST. A name added again replaces its value.
         */
        public void addPostParameter(String name, String value) {
            postParameters.put(name, value);
        }

        /**
         * The download that carries out this request. The data stays in memory unless a subclass
         * says otherwise.
         */
        Download createDownload() {
            return new MemoryDownload(this);
        }
    }

    /**
     * A cached pool gives each started download a thread at once, an idle one or a new one, so
     * downloads never wait on each other here.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * In milliseconds, as HttpURLConnection takes them: 15 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000, READ_TIMEOUT = 30000;

    protected final Request request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the lock of resume, so two threads calling it still start only one transfer.
     */
    private boolean started = false;

    public Download(Request request) {
        this.request = request;
    }

    public URL getRemoteURL() {
        return request.getRemoteURL();
    }

    /**
     * @return the path of the stored file, or null when the data is not stored in a file
     */
    public String getLocalFileName() {
        return null;
    }

    /**
     * Starts the transfer, once: later calls do nothing.
     */
    public synchronized void resume() {
        if(!started) {
            started = true;
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    transfer();
                }
            });
        }
    }

    /**
     * The downloaded data. Only valid once the download has finished.
     */
    public abstract InputStream getInputStream() throws IOException;

    public String getDataAsString() throws IOException {
        return IOUtils.InputStreamToString(getInputStream());
    }

    /**
     * Where the data is written while it arrives.
     */
    protected abstract OutputStream openOutput() throws IOException;

    /**
     * Called after the output is closed: true when all data arrived, false when it did not and
     * what was written must be dropped.
     */
    protected abstract void closeOutput(boolean complete) throws IOException;

    private void transfer() {
        // Started is posted before the connection opens, so listeners hear of it even when the
        // connection fails at once.
        post(Event.Started, 0f);
        boolean ok = false;
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) request.getRemoteURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if(!request.postParameters.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                Writer writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write(FormBody(request.postParameters));
                // Closing the writer flushes its buffered body into the connection before the
                // response is asked for.
                writer.close();
            }
            int code = connection.getResponseCode();
            // Error statuses throw before openOutput, so out stays null, closeOutput is never
            // called and nothing is written.
            if(code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server gives no length; then no rates are sent at all.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            out = openOutput();
            byte[] buffer = new byte[8192];
            long received = 0;
            int lastPercent = 0;
            int read;
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                received += read;
                // Rates are sent in steps of one percent, so the main thread is not flooded.
                if(length > 0) {
                    // Example: with length 200000, after the first 8192 bytes percent is 819200 /
                    // 200000 = 4, so one rate of about 0.041 is posted and no other until percent
                    // reaches 5.
                    int percent = (int) (received * 100 / length);
                    if(percent > lastPercent) {
                        lastPercent = percent;
                        // received can exceed a declared length that is too small; min keeps the
                        // rate at most 1.
                        post(Event.Rate, Math.min(1f, received / (float) length));
                    }
                }
            }
            in.close();
            out.close();
            // ok is set only after both closes succeed; an exception before this point leaves it
            // false.
            ok = true;
        } catch(IOException e) {
            Logger.error(getClass(), "Download failed: " + request.getRemoteURL() + ": " + e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        // This runs outside the try, so closeOutput is reached on both success and failure once an
        // output was opened.
        if(out != null) {
            try {
                if(!ok) {
                    // On success out was already closed in the try; on failure it is closed here,
                    // before closeOutput drops the data.
                    out.close();
                }
                closeOutput(ok);
            } catch(IOException e) {
                Logger.except(getClass(), e);
                // A failing closeOutput, such as a DiskDownload rename, turns a complete transfer
                // into a failure.
                ok = false;
            }
        }
        post(ok ? Event.Finished : Event.Failed, 1f);
    }

    /**
     * Joins the pairs as key=value with '&', in insertion order since the map is a LinkedHashMap;
     * a null value is sent empty. Example: q = "a b" and n = null give "q=a+b&n=".
     */
    private static String FormBody(Map<String, String> parameters) throws IOException {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> p : parameters.entrySet()) {
            if(sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=');
            sb.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private enum Event { Started, Rate, Finished, Failed };

    /**
     * Each event becomes one Runnable on the main looper. The listener list is read only when the
     * Runnable runs, so a listener added after the post still gets the event and collected ones
     * are skipped.
     */
    private void post(final Event event, final float rate) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for(WeakReference<Listener> lref : getListeners()) {
                    Listener l = lref.get();
                    if(l != null) {
                        switch(event) {
                            case Started: l.onDownloadStarted(Download.this); break;
                            case Rate: l.onDownloadRate(Download.this, rate); break;
                            case Finished: l.onDownloadFinished(Download.this); break;
                            case Failed: l.onDownloadFailed(Download.this); break;
                        }
                    }
                }
            }
        });
    }
}
