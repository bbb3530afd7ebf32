/*
 * Exercises the recorder's own recordings from the phone. setUp makes a card folder with INF, EVT
 * and PRK subfolders and starts a two-camera Recorder on it, and each test writes the files it
 * needs with record before opening SaveListActivity. openList checks that the recorder is told to
 * stop recording, then waits for the page-list request and for rows or the no-list view. Tests
 * page through the list, download into Downloads/<Contants.MODEL_COM>/INF and compare bytes,
 * stream from the recorder's HTTP address, and cover hidden names, files deleted after listing and
 * transfers left or cancelled midway.
 */
package kr.e777.UB500DVR;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import com.vplayer.VPlayerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.activity.LocalVideoActivity;
import kr.e777.UB500DVR.activity.SaveListActivity;
import kr.e777.UB500DVR.activity.SaveVideoActivity;
import kr.e777.UB500DVR.vo.SaveListVO;
import standin.Recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 7: the recorder's recordings, listed, downloaded and streamed. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    static final String SSID = "UB500_1234";
    /**
     * Two INF timestamps with _0 and _1 files; EVT mixes E1 and P1 names, and the event tab shows
     * both kinds.
     */
    static final String[] INF = {"20240101120000_I1_0.mp4", "20240101120000_I1_1.mp4",
            "20240102130000_I1_0.mp4", "20240102130000_I1_1.mp4"};
    static final String[] EVT = {"20240103140000_E1_0.mp4", "20240103140000_E1_1.mp4",
            "20240104150000_P1_0.mp4", "20240104150000_P1_1.mp4"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Recorder recorder;
    private File card;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        card = folder.newFolder("card");
        for (String f : new String[]{"INF", "EVT", "PRK"}) new File(card, f).mkdirs();
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, card).start();
    }

    @After
    public void tearDown() {
        recorder.close();
    }

    private File record(String tab, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Content is seeded from the name's hashCode, so a name always gets the same bytes and the
        // download comparison checks real data; size 0 gives an empty file.
        new Random(name.hashCode()).nextBytes(data);
        File file = new File(new File(card, tab), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private void recordEvents() throws Exception {
        // INF files of 40000 bytes and EVT files of 1000; recording the same name again overwrites
        // it.
        for (String name : INF) record("INF", name, 40000);
        for (String name : EVT) record("EVT", name, 1000);
    }

    private ActivityController<SaveListActivity> openList() {
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_seach);
        // The second command on opening the list must stop recording; destroying the list later
        // sends CMD_START_RECORD.
        assertEquals("CMD_STOP_RECORD", recorder.received().get(1));
        ActivityController<SaveListActivity> list = Host.startNextController(link, SaveListActivity.class);
        // Waiting first for the page request, then for rows or the no-list view, lets both empty
        // and filled folders return.
        Host.until(() -> recorder.received().stream().anyMatch(c -> c.startsWith("GET_BBOX_FILE_PAGE_LIST")));
        Host.until(() -> Host.names(list.get()).size() > 0
                || list.get().findViewById(R.id.bb_save_no_list).getVisibility() == View.VISIBLE);
        return list;
    }

    private static void tap(SaveListActivity list, int position) {
        ListView view = list.findViewById(R.id.bb_save_listview);
        // The position is passed as the row id as well.
        view.performItemClick(null, position, position);
        Host.idle();
    }

    /** Taps the top entry and chooses "play": the streaming screen it opens. */
    private static SaveVideoActivity streamTopEntry(SaveListActivity list) {
        tap(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        return Host.startNext(list, SaveVideoActivity.class);
    }

    private static File downloads(SaveListActivity list) {
        return new File(list.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)[0], Contants.MODEL_COM + "/INF");
    }

    @Test
    public void listsTheRecordersRecordingsPageByPage() throws Exception {
        recordEvents();
        // 4 INF files plus 497 older empty ones make 501: page one holds 500 and page two the
        // single oldest, 20230101000000_I1_0.mp4, hence "1 / 2".
        for (int i = 0; i < 497; i++) record("INF", String.format("20230101%06d_I1_0.mp4", i), 0);
        ActivityController<SaveListActivity> controller = openList();
        SaveListActivity list = controller.get();

        assertEquals("1 / 2", ((TextView) list.findViewById(R.id.save_list_page_no_text)).getText().toString());
        assertEquals(List.of(INF[3], INF[2], INF[1], INF[0]), Host.names(list).subList(0, 4));
        assertEquals(500, Host.names(list).size());

        list.findViewById(R.id.save_list_next).performClick();
        Host.until(() -> Host.names(list).size() == 1);
        assertEquals(List.of("20230101000000_I1_0.mp4"), Host.names(list));
        list.findViewById(R.id.save_list_prev).performClick();
        Host.until(() -> Host.names(list).size() == 500);

        // The event tab lists the four EVT entries newest first, the P1 pair before the E1 pair.
        list.findViewById(R.id.save_list_event_folder).performClick();
        Host.until(() -> Host.names(list).size() == 4);
        assertEquals(List.of(EVT[3], EVT[2], EVT[1], EVT[0]), Host.names(list));

        controller.pause().stop().destroy();
        Host.until(() -> recorder.received().contains("CMD_START_RECORD"));
    }

    @Test
    public void anEmptyFolderShowsNoList() throws Exception {
        SaveListActivity list = openList().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bb_save_no_list).getVisibility());
        assertTrue(Host.names(list).isEmpty());
    }

    @Test
    public void aNameThatCouldReachOutsideTheFolderIsDropped() throws Exception {
        recordEvents();
        // The file is written in INF under a name with backslashes and .. parts; the list must
        // leave it out and show only the four INF files.
        record("INF", "20240105160000_I1_0\\..\\x.mp4", 10);
        SaveListActivity list = openList().get();
        assertEquals(List.of(INF[3], INF[2], INF[1], INF[0]), Host.names(list));
    }

    @Test
    public void downloadsARecordingByteForByteThenOffersItLocally() throws Exception {
        recordEvents();
        SaveListActivity list = openList().get();
        tap(list, 0);
        // The save button downloads; the first toast marks completion, and the saved copy must
        // match the card file byte for byte.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_save).performClick();
        Host.until(() -> list.getString(R.string.store_video_toast1).equals(ShadowToast.getTextOfLatestToast()));

        File saved = new File(downloads(list), INF[3]);
        assertArrayEquals(Files.readAllBytes(new File(card, "INF/" + INF[3]).toPath()), Files.readAllBytes(saved.toPath()));

        // Tapping a file already downloaded offers the local copy, and accepting opens
        // LocalVideoActivity rather than streaming.
        tap(list, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.store_list_dialog_message1),
                ((TextView) offer.findViewById(R.id.dialog_custom_message)).getText().toString());
        offer.findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        assertEquals(LocalVideoActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingADownloadDeletesThePart() throws Exception {
        recordEvents();
        // INF[3] is rewritten at 1 MiB and the link slowed, so the download is still running once
        // part of it is on disk.
        record("INF", INF[3], 1024 * 1024);
        recorder.linkSpeed(256 * 1024);
        SaveListActivity list = openList().get();
        tap(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_save).performClick();
        File part = new File(downloads(list), INF[3]);
        Host.until(() -> part.length() > 0);
        Dialog progress = ShadowDialog.getLatestDialog();

        // Cancel shows the toast; the real 300 ms sleep gives background work time to remove the
        // part, after which the downloads folder must be empty.
        progress.findViewById(R.id.down_cancel).performClick();
        Host.idle();
        assertEquals(list.getString(R.string.store_list_toast), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertFalse(part.exists());
        assertEquals(0, downloads(list).list().length);
    }

    @Test
    public void streamsARecordingAndSwitchesToTheOtherCamera() throws Exception {
        recordEvents();
        SaveListActivity list = openList().get();
        SaveVideoActivity video = streamTopEntry(list);
        Host.until(() -> ((VPlayerView) Host.field(video, "mPlayerView")).isPlaying());
        // The stream URL is the recorder's address plus tab and name; the camera control moves
        // from INF[3] to its _0 partner INF[2].
        assertEquals("http://127.0.0.1/INF/" + INF[3], ((VPlayerView) Host.field(video, "mPlayerView")).getDataSource());

        video.findViewById(R.id.save_video_upside_down).performClick();
        Host.until(() -> ("http://127.0.0.1/INF/" + INF[2]).equals(((VPlayerView) Host.field(video, "mPlayerView")).getDataSource())
                && ((VPlayerView) Host.field(video, "mPlayerView")).isPlaying());
        assertEquals(video.getString(R.string.store_video_streaming_forward),
                ((TextView) video.findViewById(R.id.save_video_direction)).getText().toString());
    }

    @Test
    public void aRecordingTheRecorderNoLongerHasGivesADecodeError() throws Exception {
        recordEvents();
        SaveListActivity list = openList().get();
        // Deleted after the list is shown, so the row stays but streaming it ends in a dialog
        // titled Decode Error.
        assertTrue(new File(card, "INF/" + INF[3]).delete());
        SaveVideoActivity video = streamTopEntry(list);
        Host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_title) != null
                && "Decode Error".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_title)).getText().toString()));
    }

    @Test
    public void entriesOfAnotherKindAreLeftOutAndATapActsOnTheShownOne() throws Exception {
        recordEvents();
        // An E1 name inside INF and a non-video name are both hidden, so row 0 is still INF[3].
        record("INF", "20240105160000_E1_0.mp4", 10);
        record("INF", "notes.txt", 10);
        SaveListActivity list = openList().get();
        assertEquals(List.of(INF[3], INF[2], INF[1], INF[0]), Host.names(list));

        tap(list, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(INF[3], ((TextView) offer.findViewById(R.id.dialog_custom_name)).getText().toString());
        offer.findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        // The file_list extra holds the pair sharing INF[3]'s timestamp: INF[3], then INF[2].
        List<SaveListVO> group = (List<SaveListVO>) shadowOf(list).getNextStartedActivity().getSerializableExtra("file_list");
        assertEquals(List.of(INF[3], INF[2]), group.stream().map(SaveListVO::getName).collect(Collectors.toList()));
    }

    @Test
    public void aDownloadTheRecorderRefusesFailsWithAToast() throws Exception {
        recordEvents();
        SaveListActivity list = openList().get();
        // The recorder can no longer serve the file, so saving ends in the second toast, a closed
        // dialog and no file in downloads.
        assertTrue(new File(card, "INF/" + INF[3]).delete());
        tap(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_save).performClick();
        Host.until(() -> list.getString(R.string.store_video_toast2).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(downloads(list), INF[3]).exists());
    }

    @Test
    public void aClipLeftWhileItStillLoadsIsFinished() throws Exception {
        recordEvents();
        SaveListActivity list = openList().get();
        // A slow link keeps the clip loading when the camera control is pressed; the player view
        // read before the switch must be marked finished.
        recorder.linkSpeed(1000);
        SaveVideoActivity video = streamTopEntry(list);
        VPlayerView loading = Host.field(video, "mPlayerView");

        video.findViewById(R.id.save_video_upside_down).performClick();
        assertTrue(Host.<Boolean>field(loading, "finished"));
    }
}
