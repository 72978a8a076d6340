package com.garlevel.qatami;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the server of a live stream. The listener is called once,
 * with ShoutcastInfo.empty() when the page cannot be had or read.
 */
public class ShoutcastTask extends TrackInfoTask<String> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastTask(final Listener listener) {
        this.listener = listener;
    }

    /** The status page lives at the root of the stream's server, whatever the stream's path. */
    static String statusPageUrl(final String streamUri) {
        final Uri uri = Uri.parse(streamUri);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    @Override
    protected Object doInBackground(final String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(uris[0])).openConnection();
            // Servers of this kind serve the stream itself, not the page, to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                page.write(buffer, 0, count);
            }
            in.close();
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        }
        catch (Exception e) {
            return ShoutcastInfo.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        listener.onShoutcastInfo((ShoutcastInfo) result);
    }
}
