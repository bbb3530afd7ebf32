/*
 * Tests the firmware check at start-up, the download to the phone and the upload to a linked
 * recorder, each against a local FirmwareServer that serves the files in a temporary releases
 * folder and a Recorder that answers on the loopback. Most tests first link to a recorder of some
 * model and version, so the prefs hold what the app compares with the server's offer, and then
 * move the phone to another Wi-Fi before starting up. Host drives the main looper and starts each
 * activity the app asks for, so each step waits with Host.until for a dialog, toast or started
 * activity before asserting.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import kr.e777.UB500DVR.activity.FrimwareDownActivity;
import kr.e777.UB500DVR.activity.IntroActivity;
import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.dialog.DialogDownloadRequset;
import kr.e777.UB500DVR.util.E777SharedPreferences;
import standin.FirmwareServer;
import standin.Recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (firmware download) and 15 (firmware upload). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    static final String SSID = "UB500_1234";
    /**
     * The newest firmware for MODEL_COM on the server; the tests expect the app to offer its
     * version as 1.3.0.
     */
    static final String FW = "ub500c4_fw_v1.3.0";
    static final String BOOT = "ub500_boot_v0.9";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Recorder recorder;
    private FirmwareServer server;
    private File releases;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between sandboxes, so prefs, activity list and init step are
        // reset before every test.
        Host.freshStart();
        // Contants.SDCARD is fixed once per sandbox, so an earlier test's files may be there.
        File[] old = phoneFolder().listFiles();
        if (old != null) for (File f : old) f.delete();
        releases = folder.newFolder("releases");
        // The releases hold an older and a newer firmware plus a boot file; the last file belongs
        // to the other model and is the one deleted to make the server answer with an error code.
        write(new File(releases, "ub500c4_fw_v1.2.3"), 30000);
        write(new File(releases, FW), 50000);
        write(new File(releases, BOOT), 10000);
        write(new File(releases, "ub500c4s_fw_v9.9.9"), 100);
        server = new FirmwareServer(releases).start();
    }

    @After
    public void tearDown() {
        server.close();
        if (recorder != null) recorder.close();
    }

    private static void write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the name's hash gives each file its own fixed bytes, so assertArrayEquals
        // catches a file stored under the wrong name as well as a short copy.
        new Random(file.getName().hashCode()).nextBytes(data);
        Files.write(file.toPath(), data);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static File phoneFolder() {
        return new File(Contants.SDCARD + "/" + Contants.MODEL_COM);
    }

    /** A link to a recorder of this model and version stored its prefs; the phone then went home. */
    private E777SharedPreferences linkedEarlier(String model, String version) throws Exception {
        // The fourth argument is the camera count, which LinkTest finds stored as CAM_NUMBER after
        // the link.
        recorder = new Recorder(SSID, model, version, 2, folder.newFolder()).start();
        LinkActivity link = Host.link(SSID);
        recorder.close();
        // Cleared after closing so tearDown does not close it again.
        recorder = null;
        link.finish();
        // Off the recorder's Wi-Fi, start-up goes to the server check instead of linking straight
        // away.
        Host.wifi("\"HomeNet\"");
        return E777SharedPreferences.getInstance(link);
    }

    private static IntroActivity startUp() {
        return Host.launch(IntroActivity.class, new Intent());
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.dialog_custom_message)).getText().toString();
    }

    @Test
    public void downloadsANewerFirmwareFromTheServer() throws Exception {
        E777SharedPreferences pref = linkedEarlier(Contants.MODEL_COM, "1.2.3");
        IntroActivity intro = startUp();
        // The offer dialog appears only after the server's answer arrives on a network thread,
        // hence the wait rather than a single idle.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof DialogDownloadRequset);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(String.format(intro.getString(R.string.frimwaredown_down_request_popup_ver1), "1.3.0"),
                ((TextView) offer.findViewById(R.id.dialog_custom_new_ver)).getText().toString());
        offer.findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();

        FrimwareDownActivity down = Host.startNext(intro, FrimwareDownActivity.class);
        // The download runs over real sockets, so the success alert is given up to 20 seconds; the
        // null check skips dialogs without a message view.
        Host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_message) != null
                && down.getString(R.string.frimwaredown_alert_message).equals(message(ShadowDialog.getLatestDialog())), 20000);
        assertArrayEquals(read(new File(releases, FW)), read(new File(phoneFolder(), FW)));
        assertArrayEquals(read(new File(releases, BOOT)), read(new File(phoneFolder(), BOOT)));
        assertEquals("1.3.0", pref.getDOWN_FIRMWARE_VERSION());
        assertEquals(FW, pref.getDOWN_FIRMWARE_NAME());
        assertEquals(BOOT, pref.getDOWN_BOOT_NAME());

        // Confirming the success alert returns to the link screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        assertEquals(LinkActivity.class.getName(), shadowOf(down).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServerErrorCodeWarnsAndStartUpGoesOn() throws Exception {
        linkedEarlier(Contants.MODEL_SING, "1.2.3");
        // With this model's file gone the server replies with an error code, which the app appends
        // to its toast text as in E404, and start-up still goes on to the link screen.
        new File(releases, "ub500c4s_fw_v9.9.9").delete();
        IntroActivity intro = startUp();
        Host.until(() -> shadowOf(intro).peekNextStartedActivity() != null, 20000);
        assertEquals(intro.getString(R.string.frimwaredown_toast) + "E404", ShadowToast.getTextOfLatestToast());
        assertEquals(LinkActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingNewerGoesStraightOn() throws Exception {
        // The linked recorder is already on 1.3.0 and the same files sit in the phone folder with
        // matching prefs, so no offer should open.
        downloaded(linkedEarlier(Contants.MODEL_COM, "1.3.0"));
        IntroActivity intro = startUp();
        Host.until(() -> shadowOf(intro).peekNextStartedActivity() != null, 20000);
        assertEquals(LinkActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // A null here means no dialog at all was shown during this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private void downloaded(E777SharedPreferences pref) throws Exception {
        // setUp only empties the folder when it exists, so it may have to be made here.
        phoneFolder().mkdirs();
        Files.copy(new File(releases, FW).toPath(), new File(phoneFolder(), FW).toPath());
        Files.copy(new File(releases, BOOT).toPath(), new File(phoneFolder(), BOOT).toPath());
        pref.setDOWN_FIRMWARE_VERSION("1.3.0");
        pref.setDOWN_FIRMWARE_NAME(FW);
        pref.setDOWN_BOOT_NAME(BOOT);
    }

    @Test
    public void uploadsTheDownloadedFirmwareToTheRecorder() throws Exception {
        // The recorder stays on the Wi-Fi, since the upload goes to it through the link screen.
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.newFolder()).start();
        LinkActivity link = Host.link(SSID);
        downloaded(E777SharedPreferences.getInstance(link));

        link.findViewById(R.id.link_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        // The reset command is the last one the upload leads to, so once it is seen both files and
        // the new version can be checked on the recorder.
        Host.until(() -> recorder.received().contains("CMD_RESET_SYSTEM"), 30000);
        assertArrayEquals(read(new File(releases, BOOT)), recorder.firmware(BOOT));
        assertArrayEquals(read(new File(releases, FW)), recorder.firmware(FW));
        assertEquals("1.3.0", recorder.firmwareVersion());

        // A fresh link screen has to read the version back from the recorder and show 1.3.0.
        LinkActivity relink = Host.launch(LinkActivity.class, new Intent());
        Host.until(() -> "1.3.0".equals(((TextView) relink.findViewById(R.id.device_list_version)).getText().toString()));
    }

    @Test
    public void updateWithNothingToUploadSaysSoAndSendsNothing() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.3.0", 2, folder.newFolder()).start();
        LinkActivity link = Host.link(SSID);
        link.findViewById(R.id.link_update).performClick();
        // First case: nothing downloaded yet, so the alert says there is nothing to upload.
        assertEquals(link.getString(R.string.Link_alert_message1), message(ShadowDialog.getLatestDialog()));

        downloaded(E777SharedPreferences.getInstance(link));
        link.findViewById(R.id.link_update).performClick();
        // Second case: the downloaded version equals the recorder's, which gets another alert.
        assertEquals(link.getString(R.string.Link_alert_message4), message(ShadowDialog.getLatestDialog()));
        // Gives any command sent by mistake time to reach the recorder before the checks that none
        // was.
        Thread.sleep(300);
        assertFalse(recorder.received().contains("CMD_STOP_RECORD"));
        assertTrue(recorder.received().stream().noneMatch(c -> c.startsWith("CMD_UPLOAD_FW")));
    }

    @Test
    public void aVersionWithATwoDigitPartIsOlderThanTheNextMinorOne() throws Exception {
        // The second parts compare as 2 against 3, so the offer must appear whatever the width of
        // the third part.
        linkedEarlier(Contants.MODEL_COM, "1.2.10");
        startUp();
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof DialogDownloadRequset);
    }

    @Test
    public void aDownloadTheServerRefusesStopsWithAToast() throws Exception {
        linkedEarlier(Contants.MODEL_COM, "1.2.3");
        IntroActivity intro = startUp();
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof DialogDownloadRequset);
        // The check has already seen the file, so only the download request that follows finds it
        // gone.
        new File(releases, FW).delete();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();

        FrimwareDownActivity down = Host.startNext(intro, FrimwareDownActivity.class);
        Host.until(() -> shadowOf(down).peekNextStartedActivity() != null, 20000);
        assertEquals(down.getString(R.string.frimwaredown_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(LinkActivity.class.getName(), shadowOf(down).getNextStartedActivity().getComponent().getClassName());
        // A failed download leaves no firmware file behind in the phone folder.
        assertFalse(new File(phoneFolder(), FW).exists());
    }

    @Test
    public void aBootFileAloneCompletesTheDownload() throws Exception {
        E777SharedPreferences pref = linkedEarlier(Contants.MODEL_COM, "1.2.3");
        // Only boot extras are passed, with no firmware name or link, so the boot file alone must
        // bring the success alert.
        Intent intent = new Intent().putExtra("version", "0.9").putExtra("boot_file", BOOT)
                .putExtra("boot_uri", "https://" + FirmwareServer.HOST + "/files/ub500c4/boot/0.9");
        FrimwareDownActivity down = Host.launch(FrimwareDownActivity.class, intent);
        Host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_message) != null
                && down.getString(R.string.frimwaredown_alert_message).equals(message(ShadowDialog.getLatestDialog())), 20000);
        assertArrayEquals(read(new File(releases, BOOT)), read(new File(phoneFolder(), BOOT)));
        assertEquals(BOOT, pref.getDOWN_BOOT_NAME());
    }

    @Test
    public void anUploadTheRecorderCannotTakeStopsWithANetworkError() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.newFolder()).start();
        LinkActivity link = Host.link(SSID);
        downloaded(E777SharedPreferences.getInstance(link));
        ((java.net.ServerSocket) Host.field(recorder, "firmwareBytes")).close();

        link.findViewById(R.id.link_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.until(() -> link.getString(R.string.network_error2).equals(ShadowToast.getTextOfLatestToast()));
        // The error closes the upload's progress dialog as well as showing the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
