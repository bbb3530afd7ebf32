/*
 * Stand-in for the VPlayer library's VPlayerView, a native video renderer that no registry
 * serves. It decodes nothing and draws nothing: setDataSource reads the source off the main
 * thread (an HTTP URL or a local file) and reports onMediaSourceLoaded on the main looper, with a
 * VPlayerException when the source can't be read, else with its stream info; play reports
 * onMediaResume and pause onMediaPause. See README.md.
 */
package com.vplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.vplayer.exception.VPlayerException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VPlayerView extends View {
    /** Error code given when the source can't be opened or read. */
    public static final int ERROR_SOURCE = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VPlayerListener listener;
    private String source;
    private boolean loaded;
    private boolean playing;
    private boolean finished;

    public VPlayerView(Context context) {
        super(context);
    }

    public void setVideoListener(VPlayerListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String url, String subtitleFontPath) {
        load(url);
    }

    public void setDataSource(String url, int audioTrack, int subtitleTrack) {
        load(url);
    }

    public String getDataSource() {
        return source;
    }

    private void load(final String url) {
        source = url;
        loaded = false;
        new Thread(new Runnable() {
            public void run() {
                long size;
                try {
                    size = readAll(url);
                } catch (IOException e) {
                    size = -1;
                }
                final long read = size;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (finished || listener == null) return;
                        if (read < 0) {
                            listener.onMediaSourceLoaded(new VPlayerException(ERROR_SOURCE), null);
                        } else {
                            loaded = true;
                            listener.onMediaSourceLoaded(null, new MediaStreamInfo[]{new MediaStreamInfo()});
                        }
                    }
                });
            }
        }).start();
    }

    private static long readAll(String url) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url);
        }
        try {
            long total = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) total += n;
            return total;
        } finally {
            in.close();
            if (connection != null) connection.disconnect();
        }
    }

    public void play() {
        if (!loaded) return;
        playing = true;
        if (listener != null) listener.onMediaResume(null);
    }

    public void pause() {
        playing = false;
        if (listener != null) listener.onMediaPause(null);
    }

    public void stop() {
        playing = false;
    }

    public void finish() {
        playing = false;
        finished = true;
    }

    public boolean isPlaying() {
        return playing;
    }
}
