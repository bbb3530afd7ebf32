package kr.e777.UB500DVR;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.e777.UB500DVR.activity.BaseActivity;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.E777SharedPreferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it for the app: the phone's Wi-Fi, location and permissions,
 * starting what the app asks to start, and running the main looper while the network answers.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new sandbox keeps statics: put the app's shared state back as at a fresh start. */
    public static void freshStart() throws Exception {
        java.lang.reflect.Field instance = E777SharedPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BaseActivity.activitylist.clear();
        BaseActivity.mCtx = null;
        BaseActivity.init_steps = 0;
        APIUtil.m_TcpSvrAddr = "192.168.100.1";
    }

    /** The phone on a Wi-Fi network (SSID as Android reports it, in quotes), or on none (null). */
    public static void wifi(String ssid) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        network(ConnectivityManager.TYPE_WIFI, ssid != null);
    }

    /** Mobile data connected or not. */
    public static void mobile(boolean connected) {
        network(ConnectivityManager.TYPE_MOBILE, connected);
    }

    /** A network of this type connected (and then the active one) or not. */
    private static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        if (connected) shadowOf(cm).setActiveNetworkInfo(info);
    }

    public static void location(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone on the recorder's Wi-Fi, location granted and on. */
    public static void onRecorderWifi(String ssid) {
        wifi("\"" + ssid + "\"");
        grantLocation();
        location(true);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, while network threads answer; the looper's
     * clock moves on with real time, so delayed posts run as on a phone.
     */
    public static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(20);
        }
    }

    public static void until(BooleanSupplier condition) {
        until(condition, 10000);
    }

    /** Starts the activity the given one asked for, as Android would; null when it asked none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return launch(expected, intent);
    }

    /** As startNext, with the controller that moves the activity through its life. */
    public static <T extends Activity> ActivityController<T> startNextController(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to be started, got " + intent);
        }
        return controller(expected, intent);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** The text a TextView of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names a recordings list shows, top to bottom. */
    public static java.util.List<String> names(Activity list) {
        android.widget.ListAdapter adapter = ((android.widget.ListView) list.findViewById(R.id.bb_save_listview)).getAdapter();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((kr.e777.UB500DVR.vo.SaveListVO) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** A private field of the app's, as a debugger would read it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException next) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Android creates a SurfaceView's surface; Robolectric never does, so the host calls back. */
    public static void createSurface(android.view.SurfaceView view) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Android destroys a SurfaceView's surface when the app goes to the background. */
    public static void destroySurface(android.view.SurfaceView view) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** The phone on the recorder's Wi-Fi, linked: LinkActivity has the recorder's system info. */
    public static kr.e777.UB500DVR.activity.LinkActivity link(String ssid) {
        onRecorderWifi(ssid);
        kr.e777.UB500DVR.activity.LinkActivity link = launch(kr.e777.UB500DVR.activity.LinkActivity.class, new Intent());
        until(() -> BaseActivity.init_steps == BaseActivity.INIT_GOT_SYS_INFO);
        return link;
    }

    /** Clicks a view and waits until the activity asks to start another. */
    public static void clickAndWaitForStart(Activity activity, int id) {
        activity.findViewById(id).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    public static <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
