/*
 * Drives the system settings screen's format, partition and factory-reset actions against a
 * Recorder on a card folder that setUp seeds with one INF and one EVT file. openSystem starts the
 * recorder, opens settings from the link screen, waits until the settings value is stored in
 * E777SharedPreferences and only then enters the system area. Results are read from the recorder's
 * command log and settings, from the card folders and from the dialogs, toasts and activities that
 * follow.
 */
package kr.e777.UB500DVR;

import android.app.Dialog;
import android.content.Intent;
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

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.activity.SettingActivity;
import kr.e777.UB500DVR.activity.SettingSystemActivity;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.E777SharedPreferences;
import kr.e777.UB500DVR.util.Setting;
import standin.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (format the SD card, partition change) and 13 (factory reset). */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
    static final String SSID = "UB500_1234";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Recorder recorder;
    /**
     * Seeded in setUp but given to no recorder there; each test passes it, or null for no card, to
     * openSystem.
     */
    private File card;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        card = folder.newFolder("card");
        new File(card, "INF").mkdirs();
        new File(card, "INF/20240101120000_I1_0.mp4").createNewFile();
        new File(card, "EVT").mkdirs();
        new File(card, "EVT/20240103140000_E1_0.mp4").createNewFile();
    }

    @After
    public void tearDown() {
        if (recorder != null) recorder.close();
    }

    private ActivityController<SettingSystemActivity> openSystem(File card) throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, card).start();
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_setting);
        SettingActivity settings = Host.startNext(link, SettingActivity.class);
        // The system screen is opened only once the recorder's settings have been stored.
        Host.until(() -> !E777SharedPreferences.getInstance(settings).getSETTINGVALUE().isEmpty());
        settings.findViewById(R.id.setting_system_area).performClick();
        return Host.startNextController(settings, SettingSystemActivity.class);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.dialog_custom_message)).getText().toString();
    }

    /**
     * Returns the latest dialog once it is showing with the given message, under a 15000 limit;
     * each part is checked in turn so a dialog without the message view is passed over instead of
     * throwing.
     */
    private static Dialog waitForDialog(String text) {
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_message) != null
                && text.equals(message(ShadowDialog.getLatestDialog())), 15000);
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog d) {
        d.findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
    }

    @Test
    public void formatErasesTheCardAndGoesBackToTheLink() throws Exception {
        SettingSystemActivity system = openSystem(card).get();
        // The first confirm accepts the format; by the time the completion dialog shows,
        // SD_FORMAT:1 has been sent and both card folders are empty, and confirming it returns to
        // LinkActivity.
        system.findViewById(R.id.setting_system_storageformat).performClick();
        confirm(ShadowDialog.getLatestDialog());

        Dialog done = waitForDialog(system.getString(R.string.setting_storage_format_complete));
        assertTrue(recorder.received().contains("CMD_BBOX_SETTING,SD_FORMAT:1"));
        assertEquals(0, new File(card, "INF").list().length);
        assertEquals(0, new File(card, "EVT").list().length);
        confirm(done);
        assertEquals(LinkActivity.class.getName(), shadowOf(system).getNextStartedActivity().getComponent().getClassName());
        assertTrue(system.isFinishing());
    }

    @Test
    public void aFormatWithNoCardFails() throws Exception {
        // With a null card folder the format ends in the error message instead of completion.
        SettingSystemActivity system = openSystem(null).get();
        system.findViewById(R.id.setting_system_storageformat).performClick();
        confirm(ShadowDialog.getLatestDialog());
        waitForDialog(system.getString(R.string.setting_storage_format_error));
    }

    @Test
    public void aChangedPartitionIsSentThenFormatted() throws Exception {
        SettingSystemActivity system = openSystem(card).get();
        // The right arrow moves the partition from 1 to 2; leaving with back asks to format, and
        // confirming must send SD_PARTITION:2 before SD_FORMAT:1, checked by their indexes in the
        // log.
        system.findViewById(R.id.setting_system_memoryassign_right).performClick();
        system.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(system.getString(R.string.setting_part_chg_storageformat_message), message(ask));
        confirm(ask);

        waitForDialog(system.getString(R.string.setting_storage_format_complete));
        assertEquals("2", recorder.setting("SD_PARTITION"));
        int partition = recorder.received().indexOf("SET_BBOX_SETTING_INFO,SD_PARTITION:2");
        assertTrue(partition >= 0);
        assertTrue(recorder.received().indexOf("CMD_BBOX_SETTING,SD_FORMAT:1") > partition);
    }

    @Test
    public void aDeclinedPartitionChangeKeepsTheOldPartition() throws Exception {
        ActivityController<SettingSystemActivity> controller = openSystem(card);
        SettingSystemActivity system = controller.get();
        system.findViewById(R.id.setting_system_memoryassign_right).performClick();
        system.onBackPressed();
        // The close button declines; after teardown and a real 300 ms sleep, neither command
        // reached the recorder, both it and the stored settings still say 1, and the two seeded
        // files (1 + 1) remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_close).performClick();
        Host.idle();
        assertTrue(system.isFinishing());
        controller.pause().stop().destroy();

        Thread.sleep(300);
        assertEquals("1", recorder.setting("SD_PARTITION"));
        assertFalse(recorder.received().stream().anyMatch(c -> c.contains("SD_PARTITION") || c.contains("SD_FORMAT")));
        assertEquals("1", Setting.getSettingValue(E777SharedPreferences.getInstance(system).getSETTINGVALUE()).getSDFolderPartition());
        assertEquals(2, new File(card, "INF").list().length + new File(card, "EVT").list().length);
    }

    @Test
    public void factoryResetRestoresTheRecordersSettings() throws Exception {
        SettingSystemActivity system = openSystem(card).get();
        // Capacity 1 holds the single reply; poll gives up after 5 seconds and returns null,
        // failing the assertion.
        BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
        APIUtil api = new APIUtil();
        api.allocPktQueue();
        // DRV_FPS and LDWS are changed directly through APIUtil so the reset has values to
        // restore.
        api.getTCPRequest("SET_BBOX_SETTING_INFO,DRV_FPS:1,LDWS:0", (msg, id) -> reply.add(msg));
        assertEquals("SET_BBOX_SETTING_INFO,OK", reply.poll(5, TimeUnit.SECONDS));
        assertEquals("1", recorder.setting("DRV_FPS"));

        system.findViewById(R.id.setting_system_initialize).performClick();
        confirm(ShadowDialog.getLatestDialog());
        // The reset counts as done once the next activity is queued: the completion toast,
        // LinkActivity, and DRV_FPS and LDWS back at 3 and 1.
        Host.until(() -> shadowOf(system).peekNextStartedActivity() != null);
        assertEquals(system.getString(R.string.setting_initialize_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(LinkActivity.class.getName(), shadowOf(system).getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", recorder.setting("DRV_FPS"));
        assertEquals("1", recorder.setting("LDWS"));
    }

    @Test
    public void aFormatWhoseProgressCannotBeAskedWarns() throws Exception {
        SettingSystemActivity system = openSystem(card).get();
        system.findViewById(R.id.setting_system_storageformat).performClick();
        confirm(ShadowDialog.getLatestDialog());
        // The main looper stays still: the format's reply waits there until the recorder is off.
        long end = System.currentTimeMillis() + 5000;
        while (!recorder.received().contains("CMD_BBOX_SETTING,SD_FORMAT:1") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        recorder.close();
        Host.until(() -> system.getString(R.string.network_error2).equals(ShadowToast.getTextOfLatestToast()));
    }
}
