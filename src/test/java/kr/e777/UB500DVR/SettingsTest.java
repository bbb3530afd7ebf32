/*
 * Drives the settings screens against a Recorder that is started afresh for each test, and checks
 * what reaches it and what is kept in E777SharedPreferences. Each test reaches SettingActivity
 * through the link screen and goes on only once the recorder has been asked for its settings and
 * the reply has been stored. Sub-screens are opened as controllers so that their lifecycle runs in
 * order. Edits are read back by parsing the stored string into a SetupVO, and the Yes or No answer
 * on leaving decides whether one SET_BBOX_SETTING_INFO command is sent.
 */
package kr.e777.UB500DVR;

import android.app.Activity;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.activity.SettingActivity;
import kr.e777.UB500DVR.activity.SettingCameraActivity;
import kr.e777.UB500DVR.activity.SettingDateCurrentActivity;
import kr.e777.UB500DVR.activity.SettingDateTimeActivity;
import kr.e777.UB500DVR.activity.SettingNetworkActivity;
import kr.e777.UB500DVR.activity.SettingSignalActivity;
import kr.e777.UB500DVR.util.E777SharedPreferences;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;
import standin.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 10 and 11: the recorder's settings, its clock and its Wi-Fi password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The recorder is started under this name and openSettings links to it, and the network test
     * expects it back unchanged as WIFI_SSID.
     */
    static final String SSID = "UB500_1234";

    /**
     * JUnit creates this folder before each test and deletes it afterwards, and its root is handed
     * to the recorder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        // start() returns the recorder itself, so the started instance is the one kept, and
        // tearDown closes it after each test.
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
    }

    @After
    public void tearDown() {
        recorder.close();
    }

    /**
     * Goes from the link screen for SSID to SettingActivity. The wait needs both conditions,
     * because the request can reach the recorder before its reply has been parsed and saved, and a
     * test reading preferences in between would see nothing.
     */
    private SettingActivity openSettings() {
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_setting);
        SettingActivity settings = Host.startNext(link, SettingActivity.class);
        Host.until(() -> recorder.received().contains("GET_BBOX_SETTING_INFO")
                && !E777SharedPreferences.getInstance(settings).getSETTINGVALUE().isEmpty());
        return settings;
    }

    /**
     * Parses whatever string is saved at the moment of the call, so each call reflects every
     * change the screens have stored up to then.
     */
    private static SetupVO stored(Activity a) {
        return Setting.getSettingValue(E777SharedPreferences.getInstance(a).getSETTINGVALUE());
    }

    /** Opens a sub-screen from its area and returns its controller, as Android starts it. */
    private static <T extends Activity> ActivityController<T> open(Activity from, int area, Class<T> cls) {
        // The click alone only records the start request, and startNextController then builds the
        // requested screen as a controller so that the test can drive its lifecycle.
        from.findViewById(area).performClick();
        return Host.startNextController(from, cls);
    }

    /**
     * Runs pause, stop and destroy in that order, and the tests read stored values only after
     * this, once the sub-screen has gone through these callbacks.
     */
    private static void leave(ActivityController<?> screen) {
        screen.pause().stop().destroy();
    }

    /**
     * Counts the SET_BBOX_SETTING_INFO commands received in this test: a Yes answer is expected to
     * send exactly one and a No answer none.
     */
    private long sets() {
        return recorder.received().stream().filter(c -> c.startsWith("SET_BBOX_SETTING_INFO")).count();
    }

    @Test
    public void changedSettingsReachTheRecorderOnBackAndYes() throws Exception {
        SettingActivity settings = openSettings();
        // These are the starting values as the recorder reports them, bitrate 3 and zone 21.
        assertEquals("3", stored(settings).getDrvVideoBitrate());
        assertEquals("21", stored(settings).getTimeZone());

        ActivityController<SettingCameraActivity> camera = open(settings, R.id.setting_camera_area, SettingCameraActivity.class);
        // One click on the left arrow moves the bitrate from 3 to 2, which is shown with the
        // setting_bitrate2 string and later sent as "2".
        camera.get().findViewById(R.id.setting_camera_drv_videobitrate_left).performClick();
        assertEquals(settings.getString(R.string.setting_bitrate2),
                ((TextView) camera.get().findViewById(R.id.setting_camera_drv_videobitrate_text)).getText().toString());
        leave(camera);

        ActivityController<SettingDateTimeActivity> dateTime = open(settings, R.id.setting_date_time_area, SettingDateTimeActivity.class);
        dateTime.get().findViewById(R.id.setting_time_area).performClick();
        // The zone list is a dialog, and clicking position 5 picks the sixth entry of the Time
        // array, which reaches the recorder as TIME_ZONE "5", the position itself.
        ListView zones = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_list);
        zones.performItemClick(null, 5, 5);
        Host.idle();
        assertEquals(settings.getResources().getStringArray(R.array.Time)[5],
                ((TextView) dateTime.get().findViewById(R.id.setting_time_text)).getText().toString());
        leave(dateTime);

        // Back on the main screen brings up a question, and the submit button is the Yes answer.
        settings.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        // peekNextStartedActivity leaves the recorded intent in place, so getNextStartedActivity
        // can still read it below.
        Host.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(LinkActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", recorder.setting("DRV_VIDEO_BITRATE"));
        assertEquals("5", recorder.setting("TIME_ZONE"));
        // Both edits travel in a single SET command rather than one for each sub-screen.
        assertEquals(1, sets());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aZoneChosenBeforeEditingTheClockReachesTheRecorderWithTheTime() throws Exception {
        SettingActivity settings = openSettings();
        ActivityController<SettingDateTimeActivity> dateTime = open(settings, R.id.setting_date_time_area, SettingDateTimeActivity.class);
        dateTime.get().findViewById(R.id.setting_time_area).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_list)).performItemClick(null, 5, 5);
        Host.idle();

        // The clock screen is driven by hand in the order Android uses: the date-time screen
        // pauses before the clock starts and stops after it, and on the way back the clock pauses,
        // the date-time screen restarts and resumes, and only then is the clock stopped and
        // destroyed.
        dateTime.get().findViewById(R.id.setting_date_area).performClick();
        dateTime.pause();
        ActivityController<SettingDateCurrentActivity> clock = Host.startNextController(dateTime.get(), SettingDateCurrentActivity.class);
        dateTime.stop();
        // before is read once the clock screen has started, so the comparison covers only the year
        // and hour clicks.
        String before = stored(settings).getBBoxTime();
        clock.get().findViewById(R.id.year_plus).performClick();
        clock.get().findViewById(R.id.hour_plus).performClick();
        clock.pause();
        dateTime.restart().resume();
        clock.stop().destroy();
        String edited = stored(settings).getBBoxTime();
        assertNotEquals(before, edited);
        leave(dateTime);

        settings.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        // The zone chosen first must survive the clock edit, so TIME_ZONE 5 and the edited time
        // both arrive in the one SET command.
        Host.until(() -> sets() == 1);
        assertEquals("5", recorder.setting("TIME_ZONE"));
        assertEquals(edited, recorder.setting("BBOX_TIME"));
    }

    @Test
    public void backAndNoSendsNothing() throws Exception {
        SettingActivity settings = openSettings();
        ActivityController<SettingCameraActivity> camera = open(settings, R.id.setting_camera_area, SettingCameraActivity.class);
        // The fps change is made on screen, but after No it must not leave the phone, so DRV_FPS
        // stays at its starting 3.
        camera.get().findViewById(R.id.setting_camera_drv_videofps_right).performClick();
        leave(camera);

        settings.onBackPressed();
        // dialog_custom_close is the No answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_close).performClick();
        Host.idle();
        // The sleep between two idles gives any command sent from another thread time to arrive
        // before sets() is expected to be zero.
        Thread.sleep(300);
        Host.idle();
        assertTrue(settings.isFinishing());
        assertEquals(0, sets());
        assertEquals("3", recorder.setting("DRV_FPS"));
    }

    @Test
    public void theSignalTogglesFlipBothWaysAndAreSaved() throws Exception {
        SettingActivity settings = openSettings();
        ActivityController<SettingSignalActivity> signal = open(settings, R.id.setting_signal_area, SettingSignalActivity.class);
        // Lane departure is clicked once, going from 1 to 0, and car depart twice, so it ends back
        // at 1.
        signal.get().findViewById(R.id.setting_signal_lanedeparture).performClick();
        signal.get().findViewById(R.id.setting_signal_cardepart).performClick();
        signal.get().findViewById(R.id.setting_signal_cardepart).performClick();
        leave(signal);
        assertEquals("0", stored(settings).getLDWSEn());
        assertEquals("1", stored(settings).getStopAndGoEn());

        signal = open(settings, R.id.setting_signal_area, SettingSignalActivity.class);
        // The second visit flips lane departure back to 1.
        signal.get().findViewById(R.id.setting_signal_lanedeparture).performClick();
        leave(signal);
        assertEquals("1", stored(settings).getLDWSEn());
        // SETTINGCHANG stays true even though every toggle is back at its starting value.
        assertTrue(E777SharedPreferences.getInstance(settings).getSETTINGCHANG());
    }

    @Test
    public void setTimeSendsThePhonesTime() throws Exception {
        SettingActivity settings = openSettings();
        ActivityController<SettingDateTimeActivity> dateTime = open(settings, R.id.setting_date_time_area, SettingDateTimeActivity.class);
        // clickFor clicks the date area and returns the same activity, so the click is recorded
        // before the clock screen is looked for.
        SettingDateCurrentActivity clock = Host.startNextController(
                clickFor(dateTime.get(), R.id.setting_date_area), SettingDateCurrentActivity.class).get();
        // Reading the phone's minute before and after the click brackets the send, so the sent
        // time may begin with either one, which covers a minute turning in between (for example
        // 12/59 before and 13/00 after).
        String before = new SimpleDateFormat("yyyy/MM/dd-HH/mm").format(new Date());
        clock.findViewById(R.id.setting_time_set).performClick();
        Host.until(() -> recorder.received().stream().anyMatch(c -> c.startsWith("CMD_BBOX_SETTING,SET_TIME:")));
        String after = new SimpleDateFormat("yyyy/MM/dd-HH/mm").format(new Date());
        String sent = recorder.setting("BBOX_TIME");
        assertTrue(sent, sent.startsWith(before) || sent.startsWith(after));
        // The time that was sent is also the one kept in preferences.
        assertEquals(sent, stored(clock).getBBoxTime());
    }

    private static Activity clickFor(Activity a, int id) {
        a.findViewById(id).performClick();
        return a;
    }

    private SettingNetworkActivity openNetwork() {
        SettingActivity settings = openSettings();
        return open(settings, R.id.setting_network_area, SettingNetworkActivity.class).get();
    }

    /**
     * Fills both fields, presses OK and idles, so that the toast or the sent command is in place
     * before the caller checks.
     */
    private static void type(SettingNetworkActivity n, String pw, String again) {
        ((EditText) n.findViewById(R.id.setting_network_pw)).setText(pw);
        ((EditText) n.findViewById(R.id.setting_network_pw_check)).setText(again);
        n.findViewById(R.id.setting_network_ok).performClick();
        Host.idle();
    }

    @Test
    public void aValidPasswordReachesTheRecorder() throws Exception {
        SettingNetworkActivity network = openNetwork();
        type(network, "abcd1234", "abcd1234");
        Host.until(() -> shadowOf(network).peekNextStartedActivity() != null);
        assertEquals("abcd1234", recorder.setting("WIFI_PASS"));
        // WIFI_SSID comes back as the name the recorder started with, so only the password
        // changes.
        assertEquals(SSID, recorder.setting("WIFI_SSID"));
        assertEquals(network.getString(R.string.setting_network_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(LinkActivity.class.getName(), shadowOf(network).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPasswordErrorWarnsAndSendsNothing() throws Exception {
        SettingNetworkActivity network = openNetwork();
        // Empty input gives error03, seven characters give error01, and two different
        // eight-character entries give error02.
        type(network, "", "");
        assertEquals(network.getString(R.string.setting_network_pw_error03), ShadowToast.getTextOfLatestToast());
        type(network, "abc1234", "abc1234");
        assertEquals(network.getString(R.string.setting_network_pw_error01), ShadowToast.getTextOfLatestToast());
        type(network, "abcd1234", "abcd1235");
        assertEquals(network.getString(R.string.setting_network_pw_error02), ShadowToast.getTextOfLatestToast());
        // The wait lets any late command arrive before the test checks that no WIFI_PASS was sent
        // and that the password is still the starting 12345678.
        Thread.sleep(300);
        assertFalse(recorder.received().stream().anyMatch(c -> c.contains("WIFI_PASS")));
        assertEquals("12345678", recorder.setting("WIFI_PASS"));
    }

    @Test
    public void settingValuesWithAColonOkOrNothingAreReadWhole() throws Exception {
        // The recorder's answer is changed before the settings screen asks for it: an SSID holding
        // a colon and OK, and an empty password.
        java.util.Map<String, String> values = Host.field(recorder, "settings");
        synchronized (recorder) {
            values.put("WIFI_SSID", "OK:UB500");
            values.put("WIFI_PASS", "");
        }
        SettingActivity settings = openSettings();
        assertEquals("OK:UB500", stored(settings).getWiFiSSID());
        assertEquals("", stored(settings).getWiFiPassword());
    }
}
