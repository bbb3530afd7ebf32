/*
 * Tests the link to a recorder, the watch on the connection once linked, and APIUtil's request
 * framing, each against a Recorder or a hand-made peer socket on the loopback. A link starts with
 * a UDP discovery naming the phone's SSID; on an answer APIUtil.m_TcpSvrAddr points at the
 * recorder and TCP requests fetch its system info, which the link screen shows and stores in the
 * prefs. The APIUtil tests call getTCPRequest and getUDPRequest directly and collect callback
 * results in blocking queues, where they expect the second callback argument to be 0 with a reply
 * and 1 with ERROR. Every test restores the app's static state first, since the sandbox keeps it.
 */
package kr.e777.UB500DVR;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.e777.UB500DVR.activity.BaseActivity;
import kr.e777.UB500DVR.db.Create_DB;
import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.activity.LiveVideoActivity;
import kr.e777.UB500DVR.activity.SaveListActivity;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.E777SharedPreferences;
import kr.e777.UB500DVR.vo.DeviceListVO;
import standin.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (link to the recorder) and 4 (connection watch), and the framing they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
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
        if (recorder != null) recorder.close();
    }


    @Test
    public void linkShowsAndStoresTheRecorder() throws Exception {
        // The root folder serves as the recorder's card; the fourth argument, 2, comes back as
        // CAM_NUMBER below.
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        Host.onRecorderWifi(SSID);
        LinkActivity link = Host.launch(LinkActivity.class, new Intent());
        // The version is shown last, once system info has come back, so an empty text means the
        // link has not finished.
        Host.until(() -> !Host.text(link, R.id.device_list_version).isEmpty());

        assertEquals(Contants.MODEL_COM, Host.text(link, R.id.device_list_name));
        assertEquals(Contants.MODEL_COM, Host.text(link, R.id.device_list_model));
        assertEquals(SSID, Host.text(link, R.id.device_list_ssid));
        assertEquals("1.2.3", Host.text(link, R.id.device_list_version));
        E777SharedPreferences pref = E777SharedPreferences.getInstance(link);
        assertEquals(SSID, pref.getSSID());
        assertEquals(Contants.MODEL_COM, pref.getBB_DEVICE_MODEL());
        assertEquals("1.2.3", pref.getBB_FIRMWARE_VERSION());
        assertEquals(2, pref.getCAM_NUMBER());
        // The recorder answered discovery from this machine, so the TCP address was moved from its
        // default to loopback.
        assertEquals("127.0.0.1", APIUtil.m_TcpSvrAddr);
        assertEquals(BaseActivity.INIT_GOT_SYS_INFO, BaseActivity.init_steps);
    }

    @Test
    public void offTheRecorderWifiTheLinkOffersTheWifiSettings() {
        Host.wifi("\"HomeNet\"");
        // Location is on, so the dialog is about the Wi-Fi, not location.
        Host.location(true);
        LinkActivity link = Host.launch(LinkActivity.class, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(link.getString(R.string.Marshmallow_message1),
                ((TextView) dialog.findViewById(R.id.dialog_custom_message)).getText().toString());

        dialog.findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        // Confirming the dialog starts the system's Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(link).getNextStartedActivity().getAction());
    }

    @Test
    public void aDiscoveryAnswerNamingAnotherSsidIsIgnored() throws Exception {
        // The recorder answers discovery for another SSID than the one the phone is on.
        recorder = new Recorder("UB500_OTHER", Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        Host.onRecorderWifi(SSID);
        LinkActivity link = Host.launch(LinkActivity.class, new Intent());
        // The expected outcome is that nothing happens, which Host.until cannot wait for, so the
        // looper runs for a fixed 1.5 seconds of real time instead.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(50);
        }
        // No TCP request reached the recorder, the screen shows no version and the init step never
        // moved.
        assertTrue(recorder.received().isEmpty());
        assertEquals("", Host.text(link, R.id.device_list_version));
        assertEquals(BaseActivity.INIT_NONE, BaseActivity.init_steps);
    }

    /** Starts LiveService as the screen asks Android to. */
    private static void startLiveService(Activity screen) {
        // Robolectric records service starts without running them, so the test runs LiveService
        // itself with the intent the screen sent.
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(Contants.SERVICE_NAME, service.getAction());
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(LiveService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void whenTheRecorderStopsAnsweringTheLiveScreenAlerts() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_live);
        LiveVideoActivity live = Host.startNext(link, LiveVideoActivity.class);
        startLiveService(live);

        // Closing stops every answer; the three seconds on the looper's clock let the periodic
        // checks notice before the wait for the alert.
        recorder.close();
        Host.idleFor(3000);
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_message) != null);
        assertEquals(live.getString(R.string.realtime_alert_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_message)).getText().toString());
    }

    @Test
    public void anotherWifiWhileTheListShowsReturnsToTheLink() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        LinkActivity link = Host.link(SSID);
        Host.clickAndWaitForStart(link, R.id.link_seach);
        SaveListActivity list = Host.startNext(link, SaveListActivity.class);
        startLiveService(list);

        // Switching the phone to another Wi-Fi while the list is open must bring an expiry toast
        // and a new link screen.
        Host.wifi("\"HomeNet\"");
        Host.idleFor(3000);
        assertEquals(list.getString(R.string.expire), ShadowToast.getTextOfLatestToast());
        // The link screen is started from the application context, not from the list activity, so
        // the application's record is read.
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), started.getComponent().getClassName());
    }

    /** An APIUtil as a screen makes one, with the recorder found on this machine. */
    private static APIUtil recorderApi() {
        // Set before construction because screens make their APIUtil after the link has set the
        // address.
        APIUtil.m_TcpSvrAddr = "127.0.0.1";
        APIUtil api = new APIUtil();
        // The packet queue must be allocated before any request, as the screens do.
        api.allocPktQueue();
        return api;
    }

    /** APIUtil both ways: the request is framed STX, length, body, ETX; a reply that arrives in
     * pieces after stray bytes is put together. */
    @Test
    public void framingBothWays() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(1);
        // Binding 8888 on loopback with a backlog of 1 puts this peer where APIUtil's TCP requests
        // go while the address is 127.0.0.1.
        try (ServerSocket server = new ServerSocket(8888, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // The request starts with 0x0F and ends with 0xF0; the body length is read
                    // from the first two of four length bytes, low byte first, so 16 arrives as
                    // 16, 0, 0, 0.
                    assertEquals(0x0F, in.read());
                    byte[] len = new byte[4];
                    in.readFully(len);
                    byte[] body = new byte[(len[0] & 0xFF) | (len[1] & 0xFF) << 8];
                    in.readFully(body);
                    assertEquals(0xF0, in.read());
                    requests.add(new String(body, StandardCharsets.US_ASCII));
                    // 31 characters, so the reply's header carries 31, 0, 0 and then, 200 ms
                    // later, the last 0.
                    String reply = "GET_BBOX_OP_INFO,OK,ERR_STATE:0";
                    OutputStream out = s.getOutputStream();
                    // Stray bytes, one of them 0xF0, come before the real start byte and must be
                    // skipped.
                    out.write(new byte[]{'x', 0x42, (byte) 0xF0});
                    out.write(new byte[]{0x0F, (byte) reply.length(), 0, 0});
                    out.flush();
                    // Pauses split the header and the body across reads, so the reply is only
                    // whole after the third write.
                    Thread.sleep(200);
                    out.write(0);
                    out.write(reply.substring(0, 10).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(200);
                    out.write(reply.substring(10).getBytes(StandardCharsets.US_ASCII));
                    out.write(0xF0);
                    out.flush();
                    // Holds the connection open so the client reads the whole reply before the
                    // socket closes.
                    Thread.sleep(500);
                } catch (Exception e) {
                    // A failure in the peer lands in the queue, so the main thread's check fails
                    // with its message instead of waiting out the poll.
                    requests.add("peer failed: " + e);
                }
            });
            peer.start();
            APIUtil api = recorderApi();
            BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
            api.getTCPRequest("GET_BBOX_OP_INFO", (msg, id) -> replies.add(id + ":" + msg));
            assertEquals("GET_BBOX_OP_INFO", requests.poll(5, TimeUnit.SECONDS));
            assertEquals("0:GET_BBOX_OP_INFO,OK,ERR_STATE:0", replies.poll(5, TimeUnit.SECONDS));
            peer.join();
        }
    }

    /** APIUtil: a request sent from within the previous reply's callback gets its own reply. */
    @Test
    public void aRequestFromAReplysCallbackGetsItsOwnReply() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        APIUtil api = recorderApi();
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(2);
        // The outer callback sends the next request and then stays busy for 500 ms, so the inner
        // reply arrives while that callback may still be running.
        api.getTCPRequest(Contants.GET_BBOX_OP_INFO, (msg, id) -> {
            api.getTCPRequest(Contants.GET_BBOX_SETTING_INFO, (next, nextId) -> replies.add(nextId + ":" + next));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String reply = replies.poll(5, TimeUnit.SECONDS);
        assertTrue(reply, reply != null && reply.startsWith("0:GET_BBOX_SETTING_INFO,OK"));
    }

    /** APIUtil: a recorder that closes before a whole reply ends that request with an error, and
     * the next request gets its own reply. */
    @Test
    public void aConnectionClosedBeforeTheReplyEndsInAnErrorAndTheNextRequestIsAnswered() throws Exception {
        APIUtil api = recorderApi();
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(2);
        try (ServerSocket server = new ServerSocket(8888, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[64]);
                    // The header promises 20 body bytes, but only one arrives before the socket
                    // closes at the end of the try block.
                    s.getOutputStream().write(new byte[]{0x0F, 20, 0, 0, 0, 'G'});
                } catch (Exception e) {
                    replies.add("peer failed: " + e);
                }
            });
            peer.start();
            api.getTCPRequest(Contants.GET_BBOX_OP_INFO, (msg, id) -> replies.add(id + ":" + msg));
            // 1 with ERROR is the failed request's result.
            assertEquals("1:ERROR", replies.poll(5, TimeUnit.SECONDS));
            peer.join();
        }
        // The peer's socket is closed by now, so the Recorder takes the port and the same APIUtil
        // must recover for the next request.
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        api.getTCPRequest(Contants.GET_BBOX_OP_INFO, (msg, id) -> replies.add(id + ":" + msg));
        String reply = replies.poll(5, TimeUnit.SECONDS);
        assertTrue(reply, reply != null && reply.startsWith("0:GET_BBOX_OP_INFO,OK"));
    }

    /** APIUtil: two requests sent at once each get their own reply. */
    @Test
    public void twoRequestsAtOnceEachGetTheirOwnReply() throws Exception {
        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        APIUtil api = recorderApi();
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(2);
        api.getTCPRequest(Contants.GET_BBOX_OP_INFO, (msg, id) -> replies.add("op " + id + ":" + msg));
        api.getTCPRequest(Contants.GET_BBOX_SETTING_INFO, (msg, id) -> replies.add("setting " + id + ":" + msg));
        // Replies may come in either order, so both are joined and each is looked for in the
        // joined text.
        String first = replies.poll(5, TimeUnit.SECONDS);
        String second = replies.poll(5, TimeUnit.SECONDS);
        String both = first + " | " + second;
        assertTrue(both, both.contains("op 0:GET_BBOX_OP_INFO,OK") && both.contains("setting 0:GET_BBOX_SETTING_INFO,OK"));
    }

    /** APIUtil: a discovery that nobody answers ends in an error, and the next one gets the
     * recorder's answer. */
    @Test
    public void aDiscoveryNobodyAnswersEndsAndTheNextGetsTheAnswer() throws Exception {
        // Discovery goes by UDP, so unlike the TCP tests the address is left as freshStart set it.
        APIUtil api = new APIUtil();
        api.allocPktQueue();
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(2);
        api.getUDPRequest("CMD_DISCOVER," + SSID, (msg, id) -> replies.add("first " + id + ":" + msg));
        // With no recorder yet, the discovery ends in ERROR within the ten-second poll.
        assertEquals("first 1:ERROR", replies.poll(10, TimeUnit.SECONDS));

        recorder = new Recorder(SSID, Contants.MODEL_COM, "1.2.3", 2, folder.getRoot()).start();
        api.getUDPRequest("CMD_DISCOVER," + SSID, (msg, id) -> replies.add("second " + id + ":" + msg));
        // A discovery answer echoes the command, OK and the SSID it names.
        assertEquals("second 0:CMD_DISCOVER,OK," + SSID, replies.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aStoredDeviceKeepsItsCameraAndCardCounts() {
        DeviceListVO device = new DeviceListVO();
        device.setDevice_ssid(SSID);
        device.setDevice_cam_no("2");
        device.setDevice_sd_no("1");
        assertTrue(Create_DB.InsertDeviceList(Host.app(), device));
        // Only the camera count changes between insert and update, so the card count must come
        // back unchanged.
        device.setDevice_cam_no("4");
        assertTrue(Create_DB.UpdateDeviceList(Host.app(), device));
        // The test takes the first row as the one it stored.
        DeviceListVO stored = Create_DB.SelectDeviceList(Host.app(), null).get(0);
        assertEquals("4", stored.getDevice_cam_no());
        assertEquals("1", stored.getDevice_sd_no());
    }
}
