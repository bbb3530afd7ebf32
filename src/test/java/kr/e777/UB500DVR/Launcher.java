package kr.e777.UB500DVR;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import kr.e777.UB500DVR.activity.IntroActivity;
import kr.e777.UB500DVR.activity.LinkActivity;
import standin.Recorder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the host: `mvn test -Dtest=Launcher`. Starts the recorder
 * stand-in on a fresh folder, puts the phone on the recorder's Wi-Fi with location granted and
 * on, launches IntroActivity, starts each activity the app starts and prints the link screen.
 * Surefire's default includes don't match this name, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final String SSID = "UB500_1234";

    @Test
    public void start() throws Exception {
        Host.freshStart();
        File card = Files.createTempDirectory("recorder-card").toFile();
        for (String folder : new String[]{"INF", "EVT", "PRK"}) new File(card, folder).mkdirs();
        try (Recorder recorder = new Recorder(SSID, Contants.MODEL_COM, "1.0.0", 2, card).start()) {
            Host.onRecorderWifi(SSID);
            Activity current = Host.launch(IntroActivity.class, new Intent());
            Host.idleFor(1000);
            for (Intent next; (next = shadowOf(current).getNextStartedActivity()) != null; ) {
                System.out.println("started " + next.getComponent().getShortClassName());
                current = Host.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                if (current instanceof LinkActivity) break;
            }
            final Activity link = current;
            Host.until(() -> !Host.text(link, R.id.device_list_version).isEmpty());
            System.out.println("Link screen:");
            System.out.println("  name:    " + Host.text(link, R.id.device_list_name));
            System.out.println("  model:   " + Host.text(link, R.id.device_list_model));
            System.out.println("  SSID:    " + Host.text(link, R.id.device_list_ssid));
            System.out.println("  version: " + Host.text(link, R.id.device_list_version));
        }
    }
}
