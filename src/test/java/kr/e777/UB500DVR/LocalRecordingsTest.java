/*
 * Checks the phone's saved-recordings list and its player on files the tests write themselves.
 * openLocalList fills Downloads/<Contants.MODEL_COM>/INF under the app's external files dir with
 * four files of a chosen length, then opens LocalListActivity from the link screen. Rows appear
 * newest name first, and each tap, fast-forward, rewind, camera switch and long-press delete is
 * traced to the file that ends up playing or gone. A two-camera Recorder runs for each test and is
 * closed in tearDown.
 */
package kr.e777.UB500DVR;

import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.activity.LocalListActivity;
import kr.e777.UB500DVR.activity.LocalVideoActivity;
import standin.Recorder;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the phone's saved recordings. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordingsTest {
    static final String SSID = "UB500_1234";
    /**
     * Two timestamps, each with an _0 and an _1 file; sorted newest first the rows are INF[3],
     * INF[2], INF[1], INF[0].
     */
    static final String[] INF = {"20240101120000_I1_0.mp4", "20240101120000_I1_1.mp4",
            "20240102130000_I1_0.mp4", "20240102130000_I1_1.mp4"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Recorder recorder;
    private File phone;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
    }

    @After
    public void tearDown() {
        recorder.close();
    }

    private LocalListActivity openLocalList(int size) throws Exception {
        LinkActivity link = Host.link(SSID);
        phone = new File(link.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)[0], Contants.MODEL_COM + "/INF");
        phone.mkdirs();
        for (String name : INF) {
            // setLength gives each file exactly size bytes without writing any data.
            try (RandomAccessFile f = new RandomAccessFile(new File(phone, name), "rw")) {
                f.setLength(size);
            }
        }
        Host.clickAndWaitForStart(link, R.id.link_save);
        return Host.startNext(link, LocalListActivity.class);
    }

    /**
     * Reads the player field once, waits for that player to report playing and returns only the
     * file name of its data source.
     */
    private String playing(LocalVideoActivity video) {
        IjkMediaPlayer player = Host.field(video, "ijkMediaPlayer");
        Host.until(() -> player.isPlaying());
        return new File(player.getDataSource()).getName();
    }

    @Test
    public void listsAndPlaysThePhonesRecordings() throws Exception {
        LocalListActivity list = openLocalList(1024 * 1024);
        assertEquals(List.of(INF[3], INF[2], INF[1], INF[0]), Host.names(list));

        ((ListView) list.findViewById(R.id.bb_save_listview)).performItemClick(null, 1, 1);
        // Position 1 was the second row, so INF[2] opens, by its full path in the phone folder.
        LocalVideoActivity video = Host.startNext(list, LocalVideoActivity.class);
        Host.createSurface((SurfaceView) video.findViewById(R.id.save_video_view));
        assertEquals(INF[2], playing(video));
        assertEquals(new File(phone, INF[2]).getPath(), ((IjkMediaPlayer) Host.field(video, "ijkMediaPlayer")).getDataSource());

        // Fast-forward from INF[2] goes to INF[3]; two rewinds then step back through INF[2] to
        // INF[1].
        video.findViewById(R.id.save_video_ff).performClick();
        assertEquals(INF[3], playing(video));
        video.findViewById(R.id.save_video_rewind).performClick();
        video.findViewById(R.id.save_video_rewind).performClick();
        assertEquals(INF[1], playing(video));

        // The camera control swaps INF[1] for the file with the same timestamp ending in _0,
        // INF[0], and the direction label reads forward.
        video.findViewById(R.id.save_video_upside_down).performClick();
        assertEquals(INF[0], playing(video));
        assertEquals(video.getString(R.string.store_video_local_forward),
                ((android.widget.TextView) video.findViewById(R.id.save_video_direction)).getText().toString());

        // Each tap of the play area toggles between paused and playing.
        video.findViewById(R.id.save_video_play_touch).performClick();
        assertFalse(((IjkMediaPlayer) Host.field(video, "ijkMediaPlayer")).isPlaying());
        video.findViewById(R.id.save_video_play_touch).performClick();
        assertTrue(((IjkMediaPlayer) Host.field(video, "ijkMediaPlayer")).isPlaying());
    }

    @Test
    public void aFileUnderOneMebibyteIsNotPlayed() throws Exception {
        // 1024 * 1024 - 1 = 1048575 bytes, one short of a mebibyte: the tap gives the file error
        // toast and starts no activity, while the 1048576-byte files in the other tests play.
        LocalListActivity list = openLocalList(1024 * 1024 - 1);
        ((ListView) list.findViewById(R.id.bb_save_listview)).performItemClick(null, 0, 0);
        assertEquals(list.getString(R.string.store_list_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, org.robolectric.Shadows.shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aLongPressConfirmedDeletesTheFile() throws Exception {
        LocalListActivity list = openLocalList(1024 * 1024);
        ListView view = list.findViewById(R.id.bb_save_listview);
        // The long-press listener is called directly for row 0, INF[3]; confirming deletes that
        // file and the list shrinks to the other three.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();

        assertFalse(new File(phone, INF[3]).exists());
        assertEquals(List.of(INF[2], INF[1], INF[0]), Host.names(list));
    }

    @Test
    public void anEmptyTabShowsNoList() throws Exception {
        LocalListActivity list = openLocalList(1024 * 1024);
        assertEquals(View.GONE, list.findViewById(R.id.bb_save_no_list).getVisibility());
        // Only the INF folder holds files, so the event tab shows the no-list view and no rows.
        list.findViewById(R.id.save_list_event_folder).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bb_save_no_list).getVisibility());
        assertTrue(Host.names(list).isEmpty());
    }

    @Test
    public void aTabFolderHoldingOtherFilesActsOnTheShownOnes() throws Exception {
        // An E1 name and a name without a timestamp go into the same INF folder first; neither
        // shows, and both the tap and the long-press on row 0 must act on INF[3], leaving the E1
        // file in place.
        File inf = new File(Host.app().getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)[0], Contants.MODEL_COM + "/INF");
        inf.mkdirs();
        for (String other : new String[]{"20240103140000_E1_0.mp4", "clip_I1_0.mp4"}) {
            try (RandomAccessFile f = new RandomAccessFile(new File(inf, other), "rw")) {
                f.setLength(1024 * 1024);
            }
        }
        LocalListActivity list = openLocalList(1024 * 1024);
        assertEquals(List.of(INF[3], INF[2], INF[1], INF[0]), Host.names(list));

        ListView view = list.findViewById(R.id.bb_save_listview);
        view.performItemClick(null, 0, 0);
        LocalVideoActivity video = Host.startNext(list, LocalVideoActivity.class);
        Host.createSurface((SurfaceView) video.findViewById(R.id.save_video_view));
        assertEquals(INF[3], playing(video));

        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        assertFalse(new File(inf, INF[3]).exists());
        assertTrue(new File(inf, "20240103140000_E1_0.mp4").exists());
    }

    @Test
    public void aNewSurfaceGetsANewPlayer() throws Exception {
        LocalListActivity list = openLocalList(1024 * 1024);
        ((ListView) list.findViewById(R.id.bb_save_listview)).performItemClick(null, 0, 0);
        LocalVideoActivity video = Host.startNext(list, LocalVideoActivity.class);
        SurfaceView view = video.findViewById(R.id.save_video_view);
        Host.createSurface(view);
        assertEquals(INF[3], playing(video));

        // A new surface must restart playback of the same file, INF[3].
        Host.destroySurface(view);
        Host.createSurface(view);
        assertEquals(INF[3], playing(video));
    }
}
