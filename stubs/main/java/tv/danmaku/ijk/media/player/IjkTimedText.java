/*
 * Stand-in for ijkplayer's subtitle text (see IMediaPlayer): the text of one cue.
 */
package tv.danmaku.ijk.media.player;

public class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
