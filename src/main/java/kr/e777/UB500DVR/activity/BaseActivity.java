/*
 * Common parent for the app's screens, supplying a frame layout, preferences, Wi-Fi access, toast
 * helpers, and location and SSID checks. The static mCtx points at the BaseActivity most recently
 * created or resumed, and the static pause flag is true only between a screen's onResume and
 * onPause. During that window the activity holds two receivers; for the live, saved-list and
 * saved-video screens it also keeps LiveService running, and a "ServiceStop" broadcast from that
 * service sends most screens back to IntroActivity.
 */
package kr.e777.UB500DVR.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import java.util.ArrayList;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.E777SharedPreferences;

public class BaseActivity extends Activity implements View.OnClickListener{
	
	/**
	 * AllFinish finishes every entry in this list but does not clear it.
	 */
	public static ArrayList<Activity> activitylist = new ArrayList<Activity>();
	
	protected E777SharedPreferences pref;
	
	public static Context mCtx;
	
	protected final int DIALOG_WAIT = 1;

	/**
	 * Start-up progress markers; init_steps is shared by all screens and starts at INIT_NONE.
	 */
	public static int init_steps = 0; 
	public static final int INIT_NONE = 0;
	public static final int INIT_DISCONVERED = 1;
	public static final int INIT_GOT_SYS_INFO = 2;

	public static boolean passwordSession = false;
	
	private ViewStub base_frame;
	
	protected WifiManager wifiManager;

	private Intent intent;
	
	private DialogBase mDialogBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		mCtx = this;
		base_frame = (ViewStub)findViewById(R.id.base_frame);
        
        // Each field is only assigned when null, so a subclass that sets pref or wifiManager
        // before calling super.onCreate keeps its own instance.
        if(pref == null){
            pref = E777SharedPreferences. getInstance(mCtx);
        }
        
        if(wifiManager == null) {
	    	wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Despite its name, pause is set true on resume, and serviceStopReceiver acts only while
		// it is true.
		pause = true;
		mCtx = this;

		if(mCtx instanceof LiveVideoActivity || mCtx instanceof SaveListActivity
				|| mCtx instanceof SaveVideoActivity) {
			// setPackage makes the service intent explicit, which newer Android versions require
			// for startService and stopService.
			Intent service = new Intent(Contants.SERVICE_NAME);
			service.setPackage(getPackageName());
			this.startService(service);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ServiceStop");
		// Registered here and unregistered in onPause; the two must stay paired, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		this.registerReceiver(serviceStopReceiver, intentFilter);

		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pause = false;
		
		// mCtx still refers to this activity here, because the next activity's onCreate and
		// onResume come after this onPause, so each screen stops only the service it started.
		if(mCtx instanceof LiveVideoActivity || mCtx instanceof SaveListActivity
				|| mCtx instanceof SaveVideoActivity) {
			Intent service = new Intent(Contants.SERVICE_NAME);
			service.setPackage(getPackageName());
			this.stopService(service);
		}


		this.unregisterReceiver(serviceStopReceiver);

		this.unregisterReceiver(mBroadcastReceiver);
	}

	// Turns Wi-Fi off when the home key closes the system dialogs
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if(reason != null) {
					// The home key turns Wi-Fi off through the system WifiManager; the recent-apps
					// reason is matched but does nothing.
					if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						wifi.setWifiEnabled(false);
					} else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {

					}
				}
			}
		}
	};

	/**
	 * Subclasses call this after super.onCreate to place their layout in the base frame; a
	 * ViewStub inflates only once, so a second call fails.
	 */
	public void setContent(int layoutResID) {
		base_frame.setLayoutResource(layoutResID);
		base_frame.inflate();
	}
	
	public void AllFinish(){
		for(Activity activity : activitylist){
			activity.finish();
		}
	}
	
	private static boolean pause = false;
	
	private BroadcastReceiver serviceStopReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("ServiceStop")){
				// Ignored unless a screen is currently resumed.
				if(!pause) return;
				// Local-list, link, live, saved-video and local-video screens are left alone; any
				// other screen shows a network error, finishes every listed activity and returns
				// to IntroActivity.
				if(!(mCtx instanceof LocalListActivity) && !(mCtx instanceof LinkActivity)
						&& !(mCtx instanceof LiveVideoActivity) && !(mCtx instanceof SaveVideoActivity)
						&& !(mCtx instanceof LocalVideoActivity)){
					Toast.makeText(mCtx, getString(R.string.network_error2), Toast.LENGTH_SHORT).show();
					AllFinish();
					Intent i = new Intent(mCtx, IntroActivity.class);
					startActivity(i);
				}
			}
		}
	};

	static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	public boolean isLocationServiceEnabled(){
		LocationManager locationManager =
				(LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;
		boolean network_enabled = false;

		// A provider lookup that throws counts as disabled; either GPS or network location being
		// on is enough to return true.
		try{
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception e){

		}

		try{
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception e){

		}

		if(gps_enabled || network_enabled){
			return true;
		}
		return false;
	}

	public void goLocationServiceSetting(){
		mDialogBase = new DialogBase(mCtx,getString(R.string.alert),
				getString(R.string.Marshmallow_message3),getString(R.string.ok), getString(R.string.cancel));
		mDialogBase.setCancelable(true);
		mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Settings opens only when the dialog reports isCancel() after it closes; any
				// other dismissal just closes the dialog.
				if(mDialogBase != null && mDialogBase.isCancel()) {
					intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			}
		});
		mDialogBase.show();
	}
	
	public boolean isSSIDCheck() {
		// getSSID may wrap the name in double quotes, so they are stripped before the substring
		// match against Contants.SSID; the Wi-Fi state check runs first and short-circuits.
		return (CommonUtil.isWifiNetworkState(mCtx)
				&& wifiManager.getConnectionInfo().getSSID().replace("\"", "").contains(Contants.SSID));
	}

	@Override
	public void onClick(View v) {

	}
	/**
	 * Toasts use the static mCtx, the most recently created or resumed screen, which is not
	 * necessarily this one.
	 */
	public void setToast(int string_id){
		Toast.makeText(mCtx, string_id, Toast.LENGTH_SHORT).show();
	}
	public void setToast(String message){
		Toast.makeText(mCtx, message, Toast.LENGTH_SHORT).show();
	}
	public void setToastLong(int string_id){
		Toast.makeText(mCtx, string_id, Toast.LENGTH_LONG).show();
	}
	public void setToastLong(String message){
		Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
	}


}
