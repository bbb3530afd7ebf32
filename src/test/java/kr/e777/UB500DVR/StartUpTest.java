/*
 * Checks how IntroActivity starts up under different states of the location permission and the
 * location setting, and checks the two help screens opened from the link screen's version area.
 * Each test begins from a fresh host state with no Wi-Fi network and no mobile data, and the
 * location tests then set the permission and the location switch themselves. Results are read from
 * the intents Robolectric records for each activity, from the latest dialog and from the latest
 * toast.
 */
package kr.e777.UB500DVR;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.e777.UB500DVR.activity.Information2Activity;
import kr.e777.UB500DVR.activity.InformationActivity;
import kr.e777.UB500DVR.activity.IntroActivity;
import kr.e777.UB500DVR.activity.LinkActivity;
import kr.e777.UB500DVR.util.E777SharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start-up) and 16 (help screens). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        // Wi-Fi and mobile data are off in every test.
        Host.wifi(null);
        Host.mobile(false);
    }

    @Test
    public void startUpWithLocationGrantedAndOnOpensTheLinkScreen() {
        Host.grantLocation();
        Host.location(true);
        IntroActivity intro = Host.launch(IntroActivity.class, new Intent());
        // The move to the link screen is checked only after idling for 1000 ms rather than at
        // once.
        Host.idleFor(1000);

        assertTrue(intro.isFinishing());
        assertEquals(LinkActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startUpWithLocationDeniedWarnsAndCloses() {
        // The permission is not granted here, so the intro asks for fine location.
        Host.location(true);
        IntroActivity intro = Host.launch(IntroActivity.class, new Intent());
        Host.idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        // The test answers with a denial itself, reusing the recorded request code so that the
        // intro treats it as the reply to its own request.
        intro.onRequestPermissionsResult(shadowOf(intro).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(intro.getString(R.string.permission_warn_toast1), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void helpScreensStoreTheBoxAndLeadToTheWifiSettings() {
        // Clicking the version area opens InformationActivity.
        LinkActivity link = Host.launch(LinkActivity.class, new Intent());
        link.findViewById(R.id.link_version).performClick();
        InformationActivity info = Host.startNext(link, InformationActivity.class);

        // INFO starts out false after freshStart, and the unfollow button sets it.
        assertFalse(E777SharedPreferences.getInstance(info).isINFO());
        info.findViewById(R.id.dialog_infomation_unfollow).performClick();
        assertTrue(E777SharedPreferences.getInstance(info).isINFO());

        info.findViewById(R.id.dialog_infomation_move).performClick();
        assertTrue(info.isFinishing());
        Information2Activity info2 = Host.startNext(info, Information2Activity.class);
        // The setting button leaves the app for the system Wi-Fi settings, which shows up as a
        // recorded ACTION_WIFI_SETTINGS intent.
        info2.findViewById(R.id.dialog_infomation2_setting).performClick();
        Intent settings = shadowOf(info2).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
    }

    @Test
    public void startUpWithLocationOffGoesOnOnceItIsTurnedOnInTheSettings() {
        Host.grantLocation();
        Host.location(false);
        // A controller is kept so that the screen can later be paused and resumed, as it would be
        // on returning from the system settings.
        ActivityController<IntroActivity> controller = Host.controller(IntroActivity.class, new Intent());
        IntroActivity intro = controller.get();
        Host.idle();
        // With location off a dialog appears, and its submit button opens the system location
        // settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_submit).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());

        Host.location(true);
        // Location is turned on before the pause and resume, so the intro sees it switched on when
        // it resumes and goes on to the link screen.
        controller.pause().resume();
        Host.idleFor(1000);
        assertTrue(intro.isFinishing());
        assertEquals(LinkActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
