/*
 * Drives the live view screen against a Recorder started with a camera count, whose received
 * commands and live channel the tests read back. openLiveView goes from the link screen to
 * LiveVideoActivity, creates the video surface and waits until the ijkMediaPlayer field holds a
 * playing player. Camera switches are checked on both sides: the recorder's channel and the
 * LIVEVIEW_REAL value in E777SharedPreferences. The recorder field is shared by each test and
 * closed in tearDown, and the last test counts the GET_BBOX_OP_INFO polls the screen sends.
 */
package kr.e777.UB500DVR;

import android.content.Intent;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.activity.LiveVideoActivity;
import kr.e777.UB500DVR.util.E777SharedPreferences;
import standin.Recorder;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: live view and its camera switch. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    static final String SSID = "UB500_1234";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
    }

    @After
    public void tearDown() {
        // Null when a test fails before starting a recorder, so it is checked before closing.
        if (recorder != null) recorder.close();
    }


    /**
     * Playback needs the video_view surface, so the surface is created before the wait; the field
     * is read again on each check so a player set later is seen.
     */
    private LiveVideoActivity openLiveView() {
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_live);
        LiveVideoActivity live = Host.startNext(link, LiveVideoActivity.class);
        Host.createSurface((SurfaceView) live.findViewById(R.id.video_view));
        Host.until(() -> {
            IjkMediaPlayer player = Host.field(live, "ijkMediaPlayer");
            return player != null && player.isPlaying();
        });
        return live;
    }

    /**
     * One control toggles the camera; the wait ends only when the recorder's live channel and the
     * saved LIVEVIEW_REAL both equal expectedChannel.
     */
    private void switchCamera(LiveVideoActivity live, int expectedChannel) {
        live.findViewById(R.id.real_video_upside_down).performClick();
        Host.until(() -> recorder.liveChannel() == expectedChannel
                && E777SharedPreferences.getInstance(live).getLIVEVIEW_REAL() == expectedChannel);
    }

    @Test
    public void liveViewPlaysAndSwitchesCameras() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        LiveVideoActivity live = openLiveView();
        // The second command the recorder received must start the live stream on channel 1, the
        // camera shown first.
        assertEquals("CMD_START_RTSP_LIVE,1", recorder.received().get(1));
        IjkMediaPlayer player = Host.field(live, "ijkMediaPlayer");
        assertEquals("rtsp://127.0.0.1/stream0", player.getDataSource());

        switchCamera(live, 2);
        List<String> sent = recorder.received();
        // GET_BBOX_OP_INFO polls can fall anywhere in the log, so they are filtered out; from the
        // stop onward there must be exactly a stop, then a start on channel 2.
        assertEquals(List.of("CMD_STOP_LIVE", "CMD_START_RTSP_LIVE,2"),
                sent.subList(sent.indexOf("CMD_STOP_LIVE"), sent.size()).stream()
                        .filter(c -> !c.equals("GET_BBOX_OP_INFO")).toList());
        // Channel 2 shows the back label and backward direction; channel 1 below shows front and
        // forward in the separate view realtime_direction2.
        assertEquals(live.getString(R.string.realtime_back), Host.text(live, R.id.real_video_upside_down_text));
        assertEquals(live.getString(R.string.realtime_backward), Host.text(live, R.id.realtime_direction));

        switchCamera(live, 1);
        assertEquals(live.getString(R.string.realtime_front), Host.text(live, R.id.real_video_upside_down_text));
        assertEquals(live.getString(R.string.realtime_forward), Host.text(live, R.id.realtime_direction2));

        live.onBackPressed();
        // Leaving must bring the recorder's live channel back to 0 as the activity finishes.
        Host.until(() -> recorder.liveChannel() == 0);
        assertTrue(live.isFinishing());
    }

    @Test
    public void aChannelTheRecorderLacksWarnsAndMovesOn() throws Exception {
        // Three cameras at first, so 1 switches to 2 and the next switch asks for 3.
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 3, folder.getRoot()).start();
        LiveVideoActivity live = openLiveView();
        switchCamera(live, 2);
        // The third camera is unplugged: the recorder now has two.
        recorder.close();
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();

        // This click asks for channel 3, which the new two-camera recorder lacks; the wait accepts
        // the screen settling on channel 1 in both recorder and preferences.
        live.findViewById(R.id.real_video_upside_down).performClick();
        Host.until(() -> recorder.received().contains("CMD_START_RTSP_LIVE,1") && recorder.liveChannel() == 1
                && E777SharedPreferences.getInstance(live).getLIVEVIEW_REAL() == 1);
        // The warning toast shows the fall-back was taken, and the log shows channel 3 was still
        // requested.
        assertEquals(live.getString(R.string.store_video_toast10), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.received().contains("CMD_START_RTSP_LIVE,3"));
    }

    @Test
    public void aNewSurfaceGetsANewPlayer() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        LiveVideoActivity live = openLiveView();
        SurfaceView view = live.findViewById(R.id.video_view);
        // Replacing the surface must end in a playing player again; the field is reread so a new
        // player object counts.
        Host.destroySurface(view);
        Host.createSurface(view);
        Host.until(() -> {
            IjkMediaPlayer player = Host.field(live, "ijkMediaPlayer");
            return player != null && player.isPlaying();
        });
    }

    private long polls() {
        return recorder.received().stream().filter(c -> c.equals("GET_BBOX_OP_INFO")).count();
    }

    @Test
    public void leftThroughItsAlertTheLiveScreenStopsAskingTheRecorder() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_live);
        // A controller, so the test can pause, stop and destroy the screen itself after the alert.
        ActivityController<LiveVideoActivity> controller = Host.startNextController(link, LiveVideoActivity.class);
        // Idling 3000 ms gives the first poll time to go out, so the later count starts from a
        // running poll.
        Host.idleFor(3000);
        Host.until(() -> polls() >= 1);

        Host.app().sendBroadcast(new Intent("ServiceStop"));
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        long after = polls();
        // Three rounds of 3000 ms idling, each with a real 300 ms sleep for work on other threads
        // to land, give a still-scheduled poll several chances to fire.
        for (int i = 0; i < 3; i++) {
            Host.idleFor(3000);
            Thread.sleep(300);
            Host.idle();
        }
        // One extra poll is allowed for a request already under way when the screen closed; the
        // message shows the count on failure.
        assertTrue(polls() + " polls", polls() <= after + 1);
    }
}
