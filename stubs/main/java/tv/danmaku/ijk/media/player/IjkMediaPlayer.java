/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native video renderer that no registry serves here.
 * It decodes nothing: it opens the source it is given and keeps the player's state, so that the
 * screens that use it run. prepareAsync opens the source off the main thread and reports on the
 * main looper: onPrepared when it opens (a stream URL, or a local file that exists), onError
 * when a local file is missing. isPlaying follows start, pause and stop. See README.md.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean prepared;
    private boolean playing;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnTimedTextListener onTimedTextListener;

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
        prepared = false;
        playing = false;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        final String source = dataSource;
        new Thread(new Runnable() {
            public void run() {
                final boolean opens = source != null
                        && (source.contains("://") || new File(source).isFile());
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (source == null || !source.equals(dataSource)) {
                            return; // reset or given another source meanwhile
                        }
                        if (opens) {
                            prepared = true;
                            if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        } else if (onErrorListener != null) {
                            onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0);
                        }
                    }
                });
            }
        }).start();
    }

    public void start() {
        if (prepared) playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void reset() {
        dataSource = null;
        prepared = false;
        playing = false;
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
        onTimedTextListener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Nothing is decoded, so a clip has no length and stands still at its start. */
    public long getCurrentPosition() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedTextListener = listener;
    }
}
