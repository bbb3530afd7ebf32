/*
 * Shows the settings menu, fetches the device's whole configuration when it opens and, on leaving,
 * offers to send any edited configuration back. onCreate clears the three change flags and sends
 * GET_BBOX_SETTING_INFO. The reply arrives through an APIUtil callback, is posted to mHandler,
 * parsed into a SetupVO and stored as JSON in pref SETTINGVALUE. Sub-screens such as
 * SettingCameraActivity edit that stored JSON and set SETTINGCHANG. onBackPressed checks that
 * flag, and on confirmation NetworkRequestSetConfiguration rebuilds one SET_BBOX_SETTING_INFO line
 * from the stored JSON; a good reply clears the flags, opens LinkActivity and finishes.
 */
package kr.e777.UB500DVR.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingActivity extends BaseActivity {
	
	private static String TAG = "SETTING";
	
	private Intent intent;
	/**
	 * One APIUtil instance carries both the get and the set request. Its packet queue is allocated
	 * in onCreate before the first request.
	 */
	private APIUtil mApiUtil = new APIUtil();
	
	private MyProgressDialog progDialog;
	private DialogBase mDialogBase;
	
	/**
	 * Message.what codes that carry callback results onto mHandler. Each code maps to one case in
	 * handleMessage.
	 */
	private final int msg_GOT_CONFIGURATION = 1;
    private final int msg_SET_CONFIGURATION = 2;
    private final int msg_COMM_ERROR        = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.activity_setting);
		
		activitylist.add(this);
		
		// Clearing the flags on every open means edits from an earlier visit never trigger the
		// save prompt. SETTINGCHANG_TIME later decides whether BBOX_TIME is sent.
		pref.setSETTINGCHANG(false);
		pref.setSETTINGCHANG_TIME(false);
		pref.setSETTINGCHANG_TIMEREGION(false);
		
		findViewById(R.id.setting_camera_area).setOnClickListener(this);
        findViewById(R.id.setting_sensor_area).setOnClickListener(this);
        findViewById(R.id.setting_sound_area).setOnClickListener(this);
        findViewById(R.id.setting_date_time_area).setOnClickListener(this);
        findViewById(R.id.setting_voltage_area).setOnClickListener(this);
        findViewById(R.id.setting_network_area).setOnClickListener(this);
        findViewById(R.id.setting_signal_area).setOnClickListener(this);
        findViewById(R.id.setting_system_area).setOnClickListener(this);
        
        // Must run before NetworkRequestGetConfiguration so the queue exists when getTCPRequest is
        // first called.
        mApiUtil.allocPktQueue();
        
        // If getBBWifi returns false, the request is skipped without notice and SETTINGVALUE keeps
        // whatever JSON was stored before.
        NetworkRequestGetConfiguration();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each case opens one sub-screen with FLAG_ACTIVITY_NO_USER_ACTION. The intent field is
		// reused, so it only holds the last launched Intent.
		switch(v.getId()) {
			case R.id.setting_camera_area:
				intent = new Intent(mCtx, SettingCameraActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_sensor_area:
				intent = new Intent(mCtx, SettingSensorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_sound_area:
				intent = new Intent(mCtx, SettingSoundActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_date_time_area:
				intent = new Intent(mCtx, SettingDateTimeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_voltage_area:
				intent = new Intent(mCtx, SettingVoltageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_network_area:
				intent = new Intent(mCtx, SettingNetworkActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_signal_area:
				intent = new Intent(mCtx, SettingSignalActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;

			case R.id.setting_system_area:
				intent = new Intent(mCtx, SettingSystemActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// There are three outcomes. With no change, back works normally. With a change and
		// getBBWifi true, a yes/no dialog appears. With a change but getBBWifi false, nothing
		// happens and the screen stays.
		if(pref.getSETTINGCHANG()) {
			if(CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
				mDialogBase = new DialogBase(mCtx, getString(R.string.setting_activity_popup_title), getString(R.string.setting_activity_popup_message1), getString(R.string.yes), getString(R.string.no));
				mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// When isCancel() is true, the stored config is sent, and the screen
						// closes only after a successful reply in msgSetConfiguration. Otherwise
						// it finishes without sending, leaving the edited SETTINGVALUE unsent.
						if(mDialogBase.isCancel()) {
							NetworkRequestSetConfiguration();
						}
						else if(!mDialogBase.isCancel()) {
							finish();
						}
					}
				});
				mDialogBase.show();
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	private void msgGotConfiguration(String str) {
		// The reply is one comma-separated line: the command name, the status, then KEY:value
		// pairs, e.g. "GET_BBOX_SETTING_INFO,OK,DRV_FPS:2,...". If the first two tokens do not
		// match, nothing is stored and the previous SETTINGVALUE stays.
		String[] fields = str.split(",");
		if(fields[0].equals("GET_BBOX_SETTING_INFO") && fields[1].equals("OK")) {
			// A fresh SetupVO is used, so keys missing from the reply keep SetupVO's defaults.
			// Gson by default leaves null fields out of the JSON.
			SetupVO mSetupVO = new SetupVO();
			for(String field:fields) {
				// The header tokens are skipped: the command name, and the OK token itself.
				if(field.contains("GET_BBOX_SETTING_INFO") || field.equals("OK")) {
					continue;
				}
				// Keys are matched by substring, first branch wins, so a new key that contains an
				// existing key must be checked before it. The value is all the text after the first
				// colon, e.g. "SPK_VOLUME:3" gives "3", "WIFI_PASS:a:b" gives "a:b" and "WIFI_PASS:" "".
				if(field.contains("DRV_VIDEO_BITRATE")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setDrvVideoBitrate(value);
				}
				else if(field.contains("PRK_VIDEO_BITRATE")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setPrkVideoBitrate(value);
				}
				else if(field.contains("DRV_FPS")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setDrvVideoFps(value);
				}
				else if(field.contains("PRK_FPS")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setPrkVideoFps(value);
				}
				else if(field.contains("DRV_SENSOR_SEN")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setDrvSensorSen(value);
				}
				else if(field.contains("PRK_SENSOR_SEN")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setPrkSensorSen(value);
				}
				else if(field.contains("MOT_SEN")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setMotionSen(value);
				}
				else if(field.contains("SPK_VOLUME")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setSpkVolume(value);
				}
				else if(field.contains("MIC_VOLUME")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setMicVolume(value);
				}
				else if(field.contains("VOICE_GUIDE")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setVoiceGuideEn(value);
				}
				else if(field.contains("TIME_ZONE")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setTimeZone(value);
				}
				else if(field.contains("BBOX_TIME")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setBBoxTime(value);
				}
				else if(field.contains("PRK_RECORD")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setParkRecordEn(value);
				}
				else if(field.contains("VOLTAGE_LIMIT")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setVoltageLimit(value);
				}
				else if(field.contains("PRK_REC_TIME")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setParkRecordTime(value);
				}
				else if(field.contains("PRK_REC_TYPE")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setParkRecordType(value);
				}
				else if(field.contains("TIME_LAPS_REC")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setTimeLapseRecEn(value);
				}
				else if(field.contains("WIFI_PASS")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setWiFiPassword(value);
				}
				else if(field.contains("WIFI_SSID")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setWiFiSSID(value);
				}
				else if(field.contains("LDWS")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setLDWSEn(value);
				}
				else if(field.contains("STOP_GO")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setStopAndGoEn(value);
				}
				else if(field.contains("PIP_DIVISION")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setPIPDivision(value);
				}
				else if(field.contains("FULL_SCREEN")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setFullScreenCh(value);
				}
				else if(field.contains("SD_PARTITION")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setSDFolderPartition(value);
				}
				else if(field.contains("LANGUAGE")) {
					String value = field.split(":", 2)[1];
					mSetupVO.setLanguage(value);
				}
			}
			Gson gson = new Gson();
			String result = gson.toJson(mSetupVO);
			
			// The whole configuration replaces SETTINGVALUE. Sub-screens and
			// NetworkRequestSetConfiguration read it back through Setting.getSettingValue.
			pref.setSETTINGVALUE(result);
		}
	}
	
	private void msgSetConfiguration(String str) {
		// The flags are cleared only after the device has answered the set request with COM_OK.
		// The reply text itself is not examined.
		pref.setSETTINGCHANG(false);
		pref.setSETTINGCHANG_TIME(false);
		pref.setSETTINGCHANG_TIMEREGION(false);
		
		Intent i = new Intent(SettingActivity.this, LinkActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		
		startActivity(i);
		
		finish();
				
	}
	
	private void sendInnerMessage(int what, String data)
	{
		// mHandler is built with Handler's no-arg constructor during field initialisation, so it
		// is bound to the looper of the thread that creates the activity. Posting through it moves
		// parsing, toasts and startActivity onto that thread, whatever thread APIUtil calls back
		// on.
		Message message = new Message();
		message.what = what;
		message.obj = data;
		mHandler.sendMessage(message);
	}
	
	/**
	 * 서버 응답 데이터를 처리한다. (Process server response.)
	 */
	private void respGetConfiguration(String str, int err)
	{
		// 응답에 Wi-Fi 비밀번호가 포함되므로 내용은 로그에 남기지 않는다
		Log.d(TAG, "respGetConfiguration");
		// 에러가 발생된 경우
		if(err != Contants.COM_OK){
			Log.d(TAG, "respGetConfigurationError");
			sendInnerMessage(msg_COMM_ERROR, str);		//통신 ERROR
			return;
		}
		
		// Only err equal to Contants.COM_OK reaches the parser. Any other code just shows the
		// network toast.
		sendInnerMessage(msg_GOT_CONFIGURATION, str);
	}
	private void NetworkRequestGetConfiguration() {
		if(CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
			APIUtil.CallBackEvent mCallBackEvent = new APIUtil.CallBackEvent() {
					
				@Override
				public void cbMethod(String str, int err) {
					respGetConfiguration(str, err);
				}
			};
			// The get command is the bare command name with no parameters.
			mApiUtil.getTCPRequest("GET_BBOX_SETTING_INFO", mCallBackEvent);
		}
	}
	
	/**
	 * 서버 응답 데이터를 처리한다. (Process server response.)
	 */
	private void respSetConfiguration(String str, int err)
	{
		// Closes the progress dialog opened by showDialog(DIALOG_WAIT) for both success and error
		// replies.
		removeDialog(DIALOG_WAIT);
		Log.d(TAG, "respSetConfiguration" + str);
		// 에러가 발생된 경우
		if(err != Contants.COM_OK){
			Log.d(TAG, "respSetConfigurationError");
			sendInnerMessage(msg_COMM_ERROR, str);		//통신 ERROR
			return;
		}
		
		// msgSetConfiguration ignores str, so any COM_OK reply counts as success.
		sendInnerMessage(msg_SET_CONFIGURATION, str);
	}
	private void NetworkRequestSetConfiguration() {
		if(CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
			// DIALOG_WAIT is the progress dialog built in onCreateDialog.
			showDialog(DIALOG_WAIT);
			APIUtil.CallBackEvent mCallBackEvent = new APIUtil.CallBackEvent() {
				
				@Override
				public void cbMethod(String str, int err) {
					respSetConfiguration(str, err);
				}
			};
			// Reading from pref picks up the edits that sub-screens saved in their onStop.
			SetupVO mSetupVO = Setting.getSettingValue(pref.getSETTINGVALUE());
			// Both branches build the same line, except that BBOX_TIME goes between VOICE_GUIDE
			// and TIME_ZONE only when SETTINGCHANG_TIME is true. With it false, the line runs
			// "...,VOICE_GUIDE:<v>,TIME_ZONE:<v>,PRK_RECORD:<v>,...".
			if(pref.getSETTINGCHANG_TIME()) {
				String config = "SET_BBOX_SETTING_INFO";
				
				String drvVideoBitrate = mSetupVO.getDrvVideoBitrate();
				String prkVideoBitrate = mSetupVO.getPrkVideoBitrate();
				String drvVideoFps = mSetupVO.getDrvVideoFps();
				String prkVideoFps = mSetupVO.getPrkVideoFps();
				
				String drvSensorSen = mSetupVO.getDrvSensorSen();
				String prkSensorSen = mSetupVO.getPrkSensorSen();
				String motionSen = mSetupVO.getMotionSen();
				
				String spkVolume = mSetupVO.getSpkVolume();
				String micVolume = mSetupVO.getMicVolume();
				String voiceGuideEn = mSetupVO.getVoiceGuideEn();
				
				String bBoxTime = mSetupVO.getBBoxTime();
				String timeZone = mSetupVO.getTimeZone();
				
				String parkRecordEn = mSetupVO.getParkRecordEn();
				String parkRecordTime = mSetupVO.getParkRecordTime();
				String parkRecordType = mSetupVO.getParkRecordType();
				
				String voltageLimit = mSetupVO.getVoltageLimit();
				String timeLapseRecEn = mSetupVO.getTimeLapseRecEn();
	
				String wiFiSSID = mSetupVO.getWiFiSSID();
				String wiFiPassword = mSetupVO.getWiFiPassword();
				
				String LDWSEn = mSetupVO.getLDWSEn();
				String StopAndGoEn = mSetupVO.getStopAndGoEn();
				
				String PIPDivision = mSetupVO.getPIPDivision();
				String FullScreenCh = mSetupVO.getFullScreenCh();
				String SDFolderPartition = mSetupVO.getSDFolderPartition();
				String Language = mSetupVO.getLanguage();
				
				// The keys match those parsed in msgGotConfiguration, and the argument list
				// follows the key order, including WIFI_PASS before WIFI_SSID. Values are inserted
				// raw, and %s writes a null getter result as the text "null".
				String sendstr = String.format("%s,DRV_VIDEO_BITRATE:%s,PRK_VIDEO_BITRATE:%s" +
						",DRV_FPS:%s,PRK_FPS:%s" +
						",DRV_SENSOR_SEN:%s,PRK_SENSOR_SEN:%s,MOT_SEN:%s" +
						",SPK_VOLUME:%s,MIC_VOLUME:%s,VOICE_GUIDE:%s,BBOX_TIME:%s,TIME_ZONE:%s" +
						",PRK_RECORD:%s,VOLTAGE_LIMIT:%s,PRK_REC_TIME:%s,PRK_REC_TYPE:%s" +
						",TIME_LAPS_REC:%s,WIFI_PASS:%s,WIFI_SSID:%s" +
						",LDWS:%s,STOP_GO:%s,PIP_DIVISION:%s,FULL_SCREEN:%s,SD_PARTITION:%s,LANGUAGE:%s",
						config,drvVideoBitrate,prkVideoBitrate,drvVideoFps,prkVideoFps,
						drvSensorSen,prkSensorSen,motionSen,spkVolume,micVolume,
						voiceGuideEn,bBoxTime,timeZone,parkRecordEn,voltageLimit,
						parkRecordTime,parkRecordType,timeLapseRecEn,
						wiFiPassword,wiFiSSID,LDWSEn,StopAndGoEn,PIPDivision,FullScreenCh,
						SDFolderPartition,Language);
				
				mApiUtil.getTCPRequest(sendstr, mCallBackEvent);
			}
			else {
				String config = "SET_BBOX_SETTING_INFO";
				
				String drvVideoBitrate = mSetupVO.getDrvVideoBitrate();
				String prkVideoBitrate = mSetupVO.getPrkVideoBitrate();
				String drvVideoFps = mSetupVO.getDrvVideoFps();
				String prkVideoFps = mSetupVO.getPrkVideoFps();
				
				String drvSensorSen = mSetupVO.getDrvSensorSen();
				String prkSensorSen = mSetupVO.getPrkSensorSen();
				String motionSen = mSetupVO.getMotionSen();
				
				String spkVolume = mSetupVO.getSpkVolume();
				String micVolume = mSetupVO.getMicVolume();
				String voiceGuideEn = mSetupVO.getVoiceGuideEn();
				
				String timeZone = mSetupVO.getTimeZone();
				
				String parkRecordEn = mSetupVO.getParkRecordEn();
				String parkRecordTime = mSetupVO.getParkRecordTime();
				String parkRecordType = mSetupVO.getParkRecordType();
				
				String voltageLimit = mSetupVO.getVoltageLimit();
				String timeLapseRecEn = mSetupVO.getTimeLapseRecEn();
	
				String wiFiSSID = mSetupVO.getWiFiSSID();
				String wiFiPassword = mSetupVO.getWiFiPassword();
				
				String LDWSEn = mSetupVO.getLDWSEn();
				String StopAndGoEn = mSetupVO.getStopAndGoEn();
				
				String PIPDivision = mSetupVO.getPIPDivision();
				String FullScreenCh = mSetupVO.getFullScreenCh();
				String SDFolderPartition = mSetupVO.getSDFolderPartition();
				String Language = mSetupVO.getLanguage();
				
				String sendstr = String.format("%s,DRV_VIDEO_BITRATE:%s,PRK_VIDEO_BITRATE:%s" +
						",DRV_FPS:%s,PRK_FPS:%s" +
						",DRV_SENSOR_SEN:%s,PRK_SENSOR_SEN:%s,MOT_SEN:%s" +
						",SPK_VOLUME:%s,MIC_VOLUME:%s,VOICE_GUIDE:%s,TIME_ZONE:%s" +
						",PRK_RECORD:%s,VOLTAGE_LIMIT:%s,PRK_REC_TIME:%s,PRK_REC_TYPE:%s" +
						",TIME_LAPS_REC:%s,WIFI_PASS:%s,WIFI_SSID:%s" +
						",LDWS:%s,STOP_GO:%s,PIP_DIVISION:%s,FULL_SCREEN:%s,SD_PARTITION:%s,LANGUAGE:%s",
						config,drvVideoBitrate,prkVideoBitrate,drvVideoFps,prkVideoFps,
						drvSensorSen,prkSensorSen,motionSen,spkVolume,micVolume,
						voiceGuideEn,timeZone,parkRecordEn,voltageLimit,
						parkRecordTime,parkRecordType,timeLapseRecEn,
						wiFiPassword,wiFiSSID,LDWSEn,StopAndGoEn,PIPDivision,FullScreenCh,
						SDFolderPartition,Language);
				
				mApiUtil.getTCPRequest(sendstr, mCallBackEvent);
			}
		}
	}

	/**
	 * Runs every result on the activity's thread: a fetched config is parsed and stored, an
	 * applied config leads to LinkActivity, and an error becomes a toast.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case msg_GOT_CONFIGURATION:
					msgGotConfiguration(msg.obj.toString());
					break;
				case msg_SET_CONFIGURATION:
					msgSetConfiguration(msg.obj.toString());
					break;
				// An error from either request only shows the toast. For the set request the
				// progress dialog is already gone and the screen stays, so pressing back again
				// prompts and retries.
				case msg_COMM_ERROR:		//TCP 통신 에러가 발생된 경우
					setToast(R.string.network_error2);
					break;
			
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_WAIT:
				// showDialog caches the dialog per id, and removeDialog discards it, so each new
				// wait calls onCreateDialog again and progDialog then holds the newest instance.
				return progDialog = MyProgressDialog.show(mCtx, "", "", true, true, null);
			default:
				break;
		}
		// Any id other than DIALOG_WAIT gets no dialog.
		return null;
	}
}
