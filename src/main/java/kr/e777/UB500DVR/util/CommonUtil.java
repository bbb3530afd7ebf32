/*
 * Static helpers for an Android app that report which network is up, reformat compact date and
 * time strings, check that the phone is still on the Wi-Fi network saved in E777SharedPreferences,
 * and compare or bump dotted version strings. The methods share no state, and each call builds its
 * own ConnectivityManager lookup or SimpleDateFormat.
 */
package kr.e777.UB500DVR.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.activity.LinkActivity;

public class CommonUtil {

	/**
	 * These are the return codes of getOnlineType, with 6 reported for WiMAX.
	 */
	private static int NETWORK_NOT_AVAILABLE = 0;
	private static int NETWORK_WIFI          = 1;
	private static int NETWORK_MOBILE        = 2;
	private static int NETWORK_MOBILE4G      = 6;

	/**
	 * Checks Wi-Fi, then mobile, then WiMAX, and returns the first whose state is CONNECTED or
	 * CONNECTING, so a phone with both Wi-Fi and mobile up reports NETWORK_WIFI.
	 */
	public static int getOnlineType(Context mContext) {
		try {
			ConnectivityManager manager = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo axNetWorkInfo   = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			State wifi_state = axNetWorkInfo.getState();

			if(wifi_state == State.CONNECTED || wifi_state == State.CONNECTING) {
				return NETWORK_WIFI;
			}

			axNetWorkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			State mobile_state = axNetWorkInfo.getState();

			if ( mobile_state == State.CONNECTED ||  mobile_state == State.CONNECTING ) {
				return NETWORK_MOBILE;
			}

			axNetWorkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			State mobile4g_state = axNetWorkInfo.getState();

			if(mobile4g_state == State.CONNECTED || mobile4g_state == State.CONNECTING ) {
				return NETWORK_MOBILE4G;
			}

		}catch(NullPointerException ne) {
			// getNetworkInfo yields null for a network type the device lacks, and the resulting
			// NullPointerException is reported as no network even when a later type in the order
			// would have been up.
			return NETWORK_NOT_AVAILABLE;
		}
		return NETWORK_NOT_AVAILABLE;
	}

	/**
	 * True when Wi-Fi or mobile is connected; a null mobile entry counts as not connected, and
	 * unlike getOnlineType a CONNECTING state does not count.
	 */
	public static boolean isNetworkUseState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if ((mobile != null && mobile.isConnected()) || wifi.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean isMobileNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return mobile != null && mobile.isConnected();
	}

	public static boolean isWifiNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifi.isConnected();
	}

	public static boolean isWifiMobileNetworkState(Context context) {
		boolean network = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		network = wifi.isConnected();
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		network |= mobile != null && mobile.isConnected();

		return network;
	}

	/**
	 * Null and the empty string give true; any other string, even one made only of spaces, gives
	 * false.
	 */
	public static boolean isEmpty(String  str){
		boolean bResult = true;

		if( str != null){
			if( str.equals("") ){
				bResult = true;
			}else{
				bResult = false;
			}
		}else{
			bResult = true;
		}

		return bResult;
	}

	/**
	 * 륜된 자료를 날자 형식으로 출력한다.
	 */
	public static String setDate(String str){
		// Turns yyyyMMdd digits into yyyy.MM.dd. Parsing is lenient and reads from the start, so a
		// month of 13 rolls into the next year and trailing characters are ignored; text that
		// cannot be parsed logs the stack trace and returns null.
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat nowFormat = new SimpleDateFormat("yyyy.MM.dd");
		Date date = null;
		try {
			date = oldFormat.parse(str);
			str = nowFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return str;
	}

	/**
	 * 륜된 자료를 시간 형식으로 출력한다.
	 */
	public static String setTime(String str){
		// For example, "093005" is printed as "09:30:05"; unparsable text gives null.
		SimpleDateFormat oldFormat = new SimpleDateFormat("HHmmss");
		SimpleDateFormat nowFormat = new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		try {
			date = oldFormat.parse(str);
			str = nowFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return str;
	}

	/**
	 * 륜된 자료를 날자와 시간 형식으로 출력한다.
	 */
	public static String setDateTime(String str){
		// The output marks year, month and day with Korean unit characters before the HH:mm:ss
		// time.
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat nowFormat = new SimpleDateFormat("yyyy년 MM월 dd일 HH:mm:ss");
		Date date = null;
		try {
			date = oldFormat.parse(str);
			str = nowFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return str;
	}

	/**
	 * Returns true only when the connected Wi-Fi SSID, with Android's surrounding double quotes
	 * removed, equals the saved SSID. Otherwise it shows the expire message and opens
	 * LinkActivity, and FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. A saved SSID
	 * of null never matches.
	 */
	public static boolean getBBWifi(Context context, WifiManager wifi, E777SharedPreferences prefs){
		if( context == null || prefs ==null ||wifi.getConnectionInfo().getSSID() == null){
			Toast.makeText(context, context.getString(R.string.expire), Toast.LENGTH_SHORT).show();
			context.startActivity(new Intent(context, LinkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return false;
		}
		String check = wifi.getConnectionInfo().getSSID().replace("\"", "");

		String ssid = prefs.getSSID();

		if(!check.equals(ssid)) {
			Toast.makeText(context, context.getString(R.string.expire), Toast.LENGTH_SHORT).show();
			context.startActivity(new Intent(context, LinkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return false;
		}

		return true;
	}

	/**
	 * True only when BB_VERSION is strictly newer than nowVersion; "2.0" against "2" counts as
	 * equal and gives false. A null BB_VERSION gives false, and a null nowVersion gives true.
	 */
	public static boolean VersionCheck(String BB_VERSION, String nowVersion){

		if( BB_VERSION == null){
			return false;
		}

		if( nowVersion == null ){
			return true;
		}

		// The dotted parts are compared as numbers from the left, a missing part counting as 0,
		// so "1.10" is higher than "1.2.3". Non-numeric parts throw NumberFormatException.
		String[] bbParts = BB_VERSION.split("\\.");
		String[] nowParts = nowVersion.split("\\.");
		for (int i = 0; i < Math.max(bbParts.length, nowParts.length); i++) {
			int bbVersionNumber = i < bbParts.length ? Integer.parseInt(bbParts[i]) : 0;
			int nowVersionNumber = i < nowParts.length ? Integer.parseInt(nowParts[i]) : 0;

			if( bbVersionNumber > nowVersionNumber) {
				return true;
			}else if (bbVersionNumber < nowVersionNumber ){
				return false;
			}
		}
		return false;
	}

	/**
	 * Keeps the part before the first dot, strips the dots from the rest, adds 1 and rejoins, so
	 * "2.15" gives "2.16" and "1.2.3" gives "1.24". The input needs a dot, or versions[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String VersionInc(String BB_VERSION){
		String[] versions = BB_VERSION.split("\\.",2);
		int a = Integer.parseInt(versions[1].replace(".", ""))+ 1;
		String inc = a  + "";

		return versions[0]+"." + inc;
	}
}
