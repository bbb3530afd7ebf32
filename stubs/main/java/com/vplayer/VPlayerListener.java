/*
 * Stand-in for the VPlayer video player's listener (a native video renderer that no registry
 * serves): the callbacks the video screens implement. See README.md.
 */
package com.vplayer;

import com.vplayer.exception.NotPlayingException;
import com.vplayer.exception.VPlayerException;

public interface VPlayerListener {
    void onMediaSourceLoaded(VPlayerException e, MediaStreamInfo[] mediaStreamInfos);

    void onMediaUpdateTime(long currentDuration, long totalDuration, boolean isComplete);

    void onMediaPause(NotPlayingException e);

    void onMediaResume(NotPlayingException e);

    void onMediaSeeked(NotPlayingException e);
}
