/*
 * Connects the phone to a Wi-Fi device and drives it by command packets. On each resume it checks
 * the link with isSSIDCheck and sends a UDP discover packet carrying the current SSID. A matching
 * reply leads to a TCP system-info request, whose comma-separated KEY:VALUE fields are stored in
 * mDeviceListVO, preferences and the device-list database, then shown on screen. Network callbacks
 * never act directly: each resp* method posts a msg_* code through sendInnerMessage to mHandler,
 * which runs the matching msg*Proc method. Buttons start live view, stop recording before opening
 * a list, or run a firmware upload through UpdateAsyncTask, with the semaphore smp spacing
 * op-info, upload and update requests.
 */
package kr.e777.UB500DVR.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.OperationInfo;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.db.Create_DB;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.network.APIUtil.CallBackEvent;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.vo.DeviceListVO;

import org.apache.http.HttpResponse;

/**
 * Built on BaseActivity, which supplies mCtx, pref, wifiManager, init_steps, activitylist and
 * isSSIDCheck as used here. State moves INIT_NONE, then INIT_DISCONVERED, then INIT_GOT_SYS_INFO,
 * and that state decides what each resume does.
 */
public class LinkActivity extends BaseActivity {

	private static String TAG = "LINK";

	private TextView device_list_name;
	private TextView device_list_model;
	private TextView device_list_ssid;
	private TextView device_list_version;

	/**
	 * Both files are set in the update dialog's dismiss listener from SDCARD/model/name paths,
	 * then handed to UpdateAsyncTask by msgRecordStoppedFw once recording has stopped.
	 */
	File boot_file;
	File fw_file;
	private Intent intent;
	private DialogBase mDialogBase;
	private MyProgressDialog progDialog;

	/**
	 * Codes posted by sendInnerMessage and handled in mHandler. UpdateAsyncTask uses its own
	 * codes, 20 to 23, on its own handler.
	 */
	private final int msg_DISCOVERED = 1;
	private final int msg_GOT_SYS_INFO = 2;
	private final int msg_LIVE_VIEW_STARTED = 3;
	private final int msg_REC_STOPPED = 4;
	private final int msg_REC_STOPPED_FW = 5;
	private final int msg_GOT_OP_INFO = 6;
	private final int msg_COMM_ERROR = 7;
	private final int msg_LIVE_CAM_ERROR = 8;

	/**
	 * Stored as CAM_MAX_NUMBER in preferences each time system info is parsed.
	 */
	private final int max_cam_no = 3;
	public DeviceListVO mDeviceListVO = new DeviceListVO();

	protected APIUtil mApiUtil = new APIUtil();

	/**
	 * SSID with quotes stripped, set by DiscoverClient; respCmdDiscover accepts a reply only when
	 * its third field equals this value.
	 */
	private String mSSID = null;

	/**
	 * Compared with OperationInfo.getErrorState(); of these three, only ERR_S_FW is checked in
	 * this class.
	 */
	private final String ERR_S_CAM = "1";
	private final String ERR_S_SD = "2";
	private final String ERR_S_FW = "3";

	/**
	 * While 0, NetworkRequestOPInfo may send. It is set to 1 once every file has been transmitted,
	 * which stops op-info polling before the update command, and reset to 0 in msgRecordStoppedFw.
	 */
	private int state_fw_update = 0;

	private OperationInfo mOperInfo = new OperationInfo();

	/**
	 * One permit: an op-info, upload or update request acquires it before sending, and its
	 * response handler releases it on both success and failure.
	 */
	protected Semaphore smp = new Semaphore(1);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link2);

		activitylist.add(this);
		device_list_name = (TextView) findViewById(R.id.device_list_name);
		device_list_model = (TextView) findViewById(R.id.device_list_model);
		device_list_ssid = (TextView) findViewById(R.id.device_list_ssid);
		device_list_version = (TextView) findViewById(R.id.device_list_version);

		findViewById(R.id.link_live).setOnClickListener(this);
		findViewById(R.id.link_seach).setOnClickListener(this);
		findViewById(R.id.link_save).setOnClickListener(this);
		findViewById(R.id.link_setting).setOnClickListener(this);
		findViewById(R.id.link_update).setOnClickListener(this);
		findViewById(R.id.link_version).setOnClickListener(this);

		// INIT_NONE makes the first resume start discovery.
		passwordSession = false;
		init_steps = INIT_NONE;

		// The packet queue is set up here, once, before onResume can send the first request.
		mApiUtil.allocPktQueue();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pref.setLIVEVIEW_REAL(1);
		// The boolean result is ignored here; the call is made for its side effects.
		setupWiFiConnection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed here.
		if (mDialogBase != null && mDialogBase.isShowing()) {
			mDialogBase.dismiss();
			mDialogBase = null;
		}
	}

	/**
	 * Runs on every resume. Discovery starts only from INIT_NONE, and true means system info has
	 * been stored (INIT_GOT_SYS_INFO). INIT_DISCONVERED returns false with no new request.
	 */
	private boolean setupWiFiConnection() {
		if (isSSIDCheck()) {
			if (init_steps == INIT_NONE) {
				DiscoverClient();
			}
			else {
				if (init_steps >= INIT_GOT_SYS_INFO) {

					return true;
				}
			}
		}
		else {
			// Reached when isSSIDCheck fails. The dismiss listener turns Wi-Fi on and opens the
			// system Wi-Fi settings only when isCancel() is true; any other dismissal leaves
			// things as they are.
			mDialogBase = new DialogBase(mCtx, getString(R.string.info), getString(R.string.Marshmallow_message1), getString(R.string.ok), getString(R.string.cancel));
			mDialogBase.setCancelable(true);
			mDialogBase.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (mDialogBase != null && mDialogBase.isCancel()) {
						((WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
						intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}
			});
			mDialogBase.show();
		}

		return false;
	}

	private void msgDiscoveredProc()
	{
		// Leaving INIT_NONE before the TCP request means a resume in the meantime does not start a
		// second discovery.
		init_steps = INIT_DISCONVERED;
		NetworkRequestGetInformation();
	}

	public void showDebugToast(String str) {
		Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
		// The text size is set on the first child of the toast's own layout, so this depends on
		// makeText returning a view whose root is a LinearLayout.
		toast.setGravity(Gravity.CENTER,0,0);
		((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(20);


		toast.show();
	}
	
	/**
	 * Each comma-separated token goes to the first key it contains, and the value is the text
	 * between the first and second colon. For example, "FW_VER:1.2" gives "1.2", and "MODEL:X"
	 * sets both model and name. Tokens that match no key are ignored.
	 */
	private void msgGotSysInfoProc(String rx_pkt)
	{
		String splits[] = rx_pkt.split(",");
		for (String temp : splits) {
			if (temp.contains("COMPANY")) {
				String cm[] = temp.split(":");
				mDeviceListVO.setDevice_company(cm[1]);
			} else if(temp.contains("MODEL")){
				String cm[] = temp.split(":");
				mDeviceListVO.setDevice_model(cm[1]);
				mDeviceListVO.setDevice_name(cm[1]);
			}else if(temp.contains("FW_VER")){
				String cm[] = temp.split(":");
				mDeviceListVO.setDevice_version(cm[1]);
			}else if(temp.contains("STRM_PT")){
				String cm[] = temp.split(":");
				mDeviceListVO.setDevice_protocol(cm[1]);
			}else if(temp.contains("CAM_NO")){
				String cm[] = temp.split(":");
				mDeviceListVO.setDevice_cam_no(cm[1]);
			}else if(temp.contains("SD_NO")){
				String cm[] = temp.split(":");
				mDeviceListVO.setDevice_sd_no(cm[1]);
			}
		}

		 // getSSID returns the name wrapped in double quotes when it is a UTF-8 SSID, so the
		 // quotes are removed before it is stored.
		 mDeviceListVO.setDevice_ssid(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
		 pref.setBB_FIRMWARE_VERSION(mDeviceListVO.getDevice_version());
		 pref.setBB_DEVICE_MODEL(mDeviceListVO.getDevice_model());
		 pref.setDOWN_DEVICE_MODEL(mDeviceListVO.getDevice_model());
		pref.setSSID(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
		// A non-numeric CAM_NO value makes Integer.parseInt throw NumberFormatException here, on
		// the handler's thread.
		pref.setCAM_NUMBER(Integer.parseInt(mDeviceListVO.getDevice_cam_no()));
		pref.setCAM_MAX_NUMBER(max_cam_no);

		// init_steps reaches INIT_GOT_SYS_INFO only when the database update succeeds. If it fails,
		// init_steps stays INIT_DISCONVERED, so later resumes neither rediscover nor report the link
		// as ready.
		if (!Create_DB.UpdateDeviceList(mCtx, mDeviceListVO)) {
			Log.d(TAG, "Error:Create_DB.UpdateDeviceList failed");
		} else {
			init_steps = INIT_GOT_SYS_INFO;

			device_list_name.setText(mDeviceListVO.getDevice_name());
			device_list_model.setText(mDeviceListVO.getDevice_model());
			device_list_ssid.setText(mDeviceListVO.getDevice_ssid());
			device_list_version.setText(mDeviceListVO.getDevice_version());
		}
	}
	
	private void msgLiveViewStarted(String rx_pkt)
	{
		// The reply text is not used; a successful start just opens LiveVideoActivity.
		intent = new Intent(mCtx, LiveVideoActivity.class);
		startActivity(intent);
	}

	private void msgRecordStopped()
	{
		// Reached from the link_seach button only after the device confirms CMD_STOP_RECORD.
		intent = new Intent(mCtx, SaveListActivity.class);
		intent.putExtra("TYPE", "Streaming");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void msgRecordStoppedFw()
	{
		// Resetting the flag allows op-info polls during the upload. The files are the ones chosen
		// in the update dialog.
		state_fw_update = 0;
		new UpdateAsyncTask(boot_file, fw_file).execute();
	}
	
	private void cyclicRequestOPInfo()
	{
		// Posts one op-info request after 3000 ms. It does not post itself again, so each repeat
		// needs another call.
		new Handler().postDelayed(new Runnable () {
			public void run() {
				NetworkRequestOPInfo();
			}
		}, 3000); // Default - 3 Sec
	}
	
	/**
	 * Network callbacks use this so that UI work and state changes run on mHandler's thread;
	 * msg.obj carries the raw reply, which may be null.
	 */
	private void sendInnerMessage(int msg_id, String rx_pkt)
	{
		Message message = new Message();
    	message.what = msg_id;
		message.obj = rx_pkt;
    	mHandler.sendMessage(message);
	}
	
	/*****************************************************************************
	* Request/Response Callbacks
	*****************************************************************************/
	private void respCmdDiscover(String rx_pkt, int result)
	{

		Log.d(TAG, "respCmdDiscover" + rx_pkt);
		if (result != Contants.COM_OK) {
			Log.d(TAG, "respCmdDiscoverError");
			sendInnerMessage(msg_COMM_ERROR, rx_pkt);
		}
		else {
			// For example, with mSSID "CamNet", a reply "A,B,CamNet" posts msg_DISCOVERED. Any
			// other third field is dropped silently, leaving init_steps at INIT_NONE so the next
			// resume discovers again. A reply with fewer than three fields throws
			// ArrayIndexOutOfBoundsException.
			if(mSSID.equals(rx_pkt.split(",")[2]))
				sendInnerMessage(msg_DISCOVERED, rx_pkt);
		}
	}

	private void DiscoverClient()
	{
		mSSID = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		CallBackEvent callbackClass = new CallBackEvent() {
			public void cbMethod(String rx_pkt, int result) {
				respCmdDiscover(rx_pkt, result);
			}
		};

		// The packet is "CMD_DISCOVER," plus the stripped SSID, sent over UDP rather than TCP like
		// the other commands here.
		String pkt = "CMD_DISCOVER,"+mSSID;
		mApiUtil.getUDPRequest(pkt, callbackClass);
	}

	private void respGetInformation(String rx_pkt, int result)
	{
		Log.d(TAG, "respGetInformation" + rx_pkt);
		if (result != Contants.COM_OK) {
			Log.d(TAG, "respGetInformationError");
			sendInnerMessage(msg_COMM_ERROR, rx_pkt);
		}
		else {
			sendInnerMessage(msg_GOT_SYS_INFO, rx_pkt);
		}
	}
	
	/**
	 * If the SSID check fails, nothing is sent and init_steps stays INIT_DISCONVERED, so later
	 * resumes neither rediscover nor report ready.
	 */
	private void NetworkRequestGetInformation()
	{
		if (isSSIDCheck()) {
			CallBackEvent callbackClass = new CallBackEvent() {
				public void cbMethod(String rx_pkt, int result) {
					respGetInformation(rx_pkt, result);
				}
			};

			String pkt = "GET_BBOX_SYS_INFO";
			mApiUtil.getTCPRequest(pkt, callbackClass);
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.link_live:{
				NetworkRequestStartLiveView();
			}
			break;
			case R.id.link_save:{
				intent = new Intent(mCtx, LocalListActivity.class);
				intent.putExtra("TYPE", "Local");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}
			break;
			case R.id.link_seach:{
				// The saved-list screen opens only after the device replies to CMD_STOP_RECORD,
				// through respSetCommand and msg_REC_STOPPED.
				NetworkRequestSetCommand();

			}
			break;
			case R.id.link_setting:{
				intent = new Intent(mCtx, SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}
			break;

			case R.id.link_update:
				// There are three outcomes: no downloaded version shows message1;
				// CommonUtil.VersionCheck(downloaded, device) returning true asks for
				// confirmation; otherwise message4 is shown.
				if (pref.getDOWN_FIRMWARE_VERSION() == null) {
					String alert_message =  getString(R.string.Link_alert_message1);

					mDialogBase = new DialogBase(mCtx, getString(R.string.info),  alert_message ,getString(R.string.ok),  null);
					mDialogBase.show();
				}
				else {
					if (CommonUtil.VersionCheck(pref.getDOWN_FIRMWARE_VERSION(),pref.getBB_FIRMWARE_VERSION())) {
						mDialogBase = new DialogBase(mCtx, getString(R.string.info), getString(R.string.Link_alert_message3) +"\n"
								+ String.format(getString(R.string.frimwaredown_down_request_popup_ver2),pref.getBB_FIRMWARE_VERSION()) + "\n"
								+ String.format(getString(R.string.frimwaredown_down_request_popup_ver1), pref.getDOWN_FIRMWARE_VERSION()), getString(R.string.yes), getString(R.string.no));

							mDialogBase.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									if (mDialogBase.isCancel()) {
										// Both paths are built from the stored model and file
										// names. The upload goes ahead if at least one of the two
										// files exists, and the screen is kept on for it.
										fw_file = new File(Contants.SDCARD + "/" +pref.getBB_DEVICE_MODEL() + "/" + pref.getDOWN_FIRMWARE_NAME());
										boot_file = new File(Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + pref.getDOWN_BOOT_NAME());

										if(fw_file.exists() || boot_file.exists()) {
											getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											// Recording is stopped first; the upload starts only
											// when the reply to CMD_STOP_RECORD reaches
											// msgRecordStoppedFw.
											NetworkRequestSetCommandFw();
										}else{
											mDialogBase = new DialogBase(mCtx, getString(R.string.info),  getString(R.string.Link_alert_message6), getString(R.string.ok), null);
											mDialogBase.show();
										}

									}
								}
							});
						mDialogBase.show();
					} else {
						mDialogBase = new DialogBase(mCtx, getString(R.string.info),  getString(R.string.Link_alert_message4), getString(R.string.ok), null);
						mDialogBase.show();
					}
				}
			break;

			case R.id.link_version:{
				intent = new Intent(mCtx, InformationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.putExtra("link","OK");
				startActivity(intent);
			}
			break;
			default:
				break;
		}
	}
	
	private void respStartLiveView(String rx_pkt, int result)
	{
		Log.d(TAG, "respStartLiveView" + rx_pkt);
		if (result != Contants.COM_OK) {
			sendInnerMessage(msg_COMM_ERROR, rx_pkt);
		}
		else {
			// Any successful reply containing "ERROR" is taken as a camera failure and shows a
			// toast instead of opening live view.
			if (rx_pkt.contains("ERROR"))
				sendInnerMessage(msg_LIVE_CAM_ERROR, rx_pkt);
			else
				sendInnerMessage(msg_LIVE_VIEW_STARTED, rx_pkt);
		}
	}
	
	private void NetworkRequestStartLiveView()
	{
		// Each command sender is gated by CommonUtil.getBBWifi; when that returns false, nothing
		// is sent and no callback follows.
		if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
			CallBackEvent callbackClass = new CallBackEvent() {
				public void cbMethod(String rx_pkt, int result) {
					respStartLiveView(rx_pkt, result);
				}
			};
			String pkt = "CMD_START_RTSP_LIVE,1";
			mApiUtil.getTCPRequest(pkt, callbackClass);
		}
	}
	/****************************************************
	* Request/Response Callbacks - STOP_RECORD
	****************************************************/

	private void respSetCommand(String rx_pkt, int result)
	{
		Log.d(TAG, "respSetCommand" + rx_pkt);
		if (result != Contants.COM_OK) {
			Log.d(TAG, "respSetCommandError");
			sendInnerMessage(msg_COMM_ERROR, rx_pkt);
		}
		else {
			// A successful reply without CMD_STOP_RECORD posts no message, so nothing further
			// happens.
			if (rx_pkt.contains("CMD_STOP_RECORD"))
				sendInnerMessage(msg_REC_STOPPED, rx_pkt);
		}
	}
	
	private void NetworkRequestSetCommand()
	{
		if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
			CallBackEvent callbackClass = new CallBackEvent() {
				public void cbMethod(String rx_pkt, int result) {
					respSetCommand(rx_pkt, result);
				}
			};
			String pkt = "CMD_STOP_RECORD";
			mApiUtil.getTCPRequest(pkt, callbackClass);
		}
	}
	
	
	/**
	 * Same checks as respSetCommand, but the success goes to msg_REC_STOPPED_FW, which starts the
	 * firmware upload instead of opening a list.
	 */
	private void respSetCommandFw(String rx_pkt, int result)
	{
		Log.d(TAG, "respSetCommand" + rx_pkt);
		if (result != Contants.COM_OK) {
			Log.d(TAG, "respSetCommandError");
			sendInnerMessage(msg_COMM_ERROR, rx_pkt);
		}
		else {
			if (rx_pkt.contains("CMD_STOP_RECORD"))
				sendInnerMessage(msg_REC_STOPPED_FW, rx_pkt);
		}
	}
	
	/**
	 * Sends the same packet as NetworkRequestSetCommand; only the callback decides which flow
	 * continues.
	 */
	private void NetworkRequestSetCommandFw()
	{
		if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
			CallBackEvent callbackClass = new CallBackEvent() {
				public void cbMethod(String rx_pkt, int result) {
					respSetCommandFw(rx_pkt, result);
				}
			};
			String pkt = "CMD_STOP_RECORD";
			mApiUtil.getTCPRequest(pkt, callbackClass);
		}
	}


	/****************************************************
	* Request/Response Callbacks - OP_INFO
	****************************************************/
	private void msgGotOPInfoProc(String rx_pkt)
	{
		// Parsed like system info: each token goes to the first key it contains, and the values go
		// into OperationInfo's static setters, which state shared outside this activity.
		String splits[] = rx_pkt.split(",");
		
		for (String temp : splits) {
			if (temp.contains("DRV_MODE")) {
				String cm[] = temp.split(":");
				OperationInfo.setDrivingMode(cm[1]);
			} else if(temp.contains("REC_STATE")){
				String cm[] = temp.split(":");
				OperationInfo.setRecordState(cm[1]);
			}else if(temp.contains("GPS_STATE")){
				String cm[] = temp.split(":");
				OperationInfo.setGPSState(cm[1]);
			}else if(temp.contains("FORMAT_STATE")){
				String cm[] = temp.split(":");
				OperationInfo.setFormatState(cm[1]);
			}else if(temp.contains("TIME")){
				String cm[] = temp.split(":");
				OperationInfo.setTimeValue(cm[1]);
			}else if(temp.contains("ERR_STATE")){
				String cm[] = temp.split(":");
				OperationInfo.setErrorState(cm[1]);
			}
		}
		
		// A firmware error state shows a failure dialog. When isCancel() is true, AllFinish is
		// called and LinkActivity is started again.
		if (OperationInfo.getErrorState().equals(ERR_S_FW))
		{
			mDialogBase = new DialogBase(mCtx, "F/W upload",  "F/W upload failed", getString(R.string.ok), null);
			mDialogBase.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (mDialogBase.isCancel()) {
						AllFinish();
						Intent gt = new Intent(mCtx, LinkActivity.class);
						startActivity(gt);
					}
				}
			});
			mDialogBase.show();
		}
	}
	
	private void respCmdOpInfo(String rx_pkt, int result)
	{
		Log.d(TAG, "respCmdOpInfo" + rx_pkt);
		if (result != Contants.COM_OK) {
			// Released on both outcomes so that the next poll, or an upload or update request, can
			// acquire the permit.
			smp.release();
			Log.d(TAG, "respCmdOpInfoError");
		}
		else {
			sendInnerMessage(msg_GOT_OP_INFO, rx_pkt);
			smp.release();
		}

	}
	
	private void NetworkRequestOPInfo()
	{
		// Polls are suppressed once transmission has finished (state_fw_update is 1) until the
		// next upload resets the flag.
		if (state_fw_update == 0) {
			if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
				try {
					// Blocks the calling thread until the previous holder's response releases the
					// permit. If the wait is interrupted, the trace is printed and the request is
					// still sent.
					smp.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				CallBackEvent callbackClass = new CallBackEvent() {
					public void cbMethod(String rx_pkt, int result) {
						respCmdOpInfo(rx_pkt, result);
					}
				};
				String pkt = "GET_BBOX_OP_INFO";
				mApiUtil.getTCPRequest(pkt, callbackClass);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// When linked, the confirm dialog either opens Wi-Fi settings on Android Q and later or
		// turns Wi-Fi off on older versions, if isCancel() is true; both choices finish the
		// activity.
		if (isSSIDCheck()){
			mDialogBase = new DialogBase(mCtx, getString(R.string.info),
					getString(R.string.list_popup_message4),
					getString(R.string.list_popup_close2),
					getString(R.string.list_popup_close1));
			mDialogBase.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (mDialogBase.isCancel()){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}else{
							((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
						}
						finish();
					}else{
						finish();
					}
				}
			});
			mDialogBase.show();
		}else {

			mDialogBase = new DialogBase(mCtx, getString(R.string.info),
					getString(R.string.exit),
					getString(R.string.ok),
					getString(R.string.cancel));
			// When not linked, the activity finishes only if isCancel() is true.
			mDialogBase.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (mDialogBase.isCancel()) {
						finish();
					}
				}
			});
			mDialogBase.show();
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_WAIT builds a dialog; any other id returns null.
		switch (id) {
			case DIALOG_WAIT: {
				progDialog = MyProgressDialog.show(mCtx, "", "", true, true,
						null);
				return progDialog;
			}

		}
		return null;
	}

	/**
	 * Created with the activity, so it runs on the activity's thread; every msg_* code posted by
	 * the request callbacks is handled here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case msg_DISCOVERED:
					msgDiscoveredProc();
					break;
				case msg_GOT_SYS_INFO:
					msgGotSysInfoProc(msg.obj.toString());
					break;
				
				case msg_LIVE_VIEW_STARTED:
					msgLiveViewStarted(msg.obj.toString());
					break;
					
				case msg_REC_STOPPED:
					msgRecordStopped();
					break;

				case msg_REC_STOPPED_FW:
					msgRecordStoppedFw();
					break;

				case msg_GOT_OP_INFO:
					msgGotOPInfoProc(msg.obj.toString());
					break;

					case msg_COMM_ERROR:
					// Any failed request (discover, info, live view or stop record) shows the same
					// network error toast.
					setToast(R.string.network_error2);
					break;

				case msg_LIVE_CAM_ERROR:
					setToast(R.string.store_video_toast9);
					break;

				default:
					break;
			}
		}
	};


	private void Upload_Error() {

			// Posted to the UI thread because this is also called from doInBackground, which runs
			// on a worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDialogBase = new DialogBase(mCtx,  getString(R.string.info), getString(R.string.Link_alert_message8), getString(R.string.ok), null);
					mDialogBase.show();
				}
			});

	}
	
	/**
	 * doInBackground only sends the first CMD_UPLOAD_FW; the rest runs through callbacks and
	 * mFwUploadHandler. An upload reply leads to 4096-byte binary chunks, each acknowledged before
	 * the next. When a file is done, its stream and the binary socket are closed and either the
	 * firmware file follows or CMD_UPDATE_FW then CMD_RESET_SYSTEM are sent.
	 */
	class UpdateAsyncTask extends AsyncTask<HttpResponse, Integer, Long> {


		private final int msg_UPLOAD_FW = 20;
		private final int msg_UPDATE_FW = 21;
		private final int msg_FW_TRANSMITTED = 22;
		private final int msg_COMM_ERROR2	= 23;

		/**
		 * Built when the task is constructed, shown in onPreExecute and dismissed on completion,
		 * error or cancellation.
		 */
		private ProgressDialog mDialog = new ProgressDialog(mCtx);

		/**
		 * Sum of both file sizes. It sets the progress maximum, and a progress value equal to it
		 * dismisses the dialog.
		 */
		private int totalSize;
		private int boot_size = 0;
		private int fw_size = 0;

		/**
		 * transmit_size counts bytes of the current file and is reset when that file ends;
		 * total_transmit_size counts bytes across both files; read_size is the byte count of the
		 * last read.
		 */
		int transmit_size = 0;
		int read_size;
		int total_transmit_size;
		/**
		 * Counts chunks sent; every 100th chunk triggers an op-info poll.
		 */
		int upload_cnt = 0;

		/**
		 * Starts at boot_file_id if the boot file exists, otherwise at fw_file_id, and is
		 * incremented at most once, after the boot file.
		 */
		private int upload_file_id;

		/**
		 * Reused for every chunk, so each binary request carries at most 4096 bytes.
		 */
		byte[] buffer = new byte[4096];

		FileInputStream fw_fis ;
		FileInputStream boot_fis ;

		private final int boot_file_id = 0;
		private final int fw_file_id = 1;

		private File as_boot_file;
		private File as_fw_file;

		public UpdateAsyncTask(File boot, File fw) {
			this.as_fw_file=fw;
			this.as_boot_file=boot;
		}

		/**
		 * Bound to the thread that constructs the task, the activity's thread by way of mHandler.
		 * Every upload step after the first runs here.
		 */
		private Handler mFwUploadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case msg_UPLOAD_FW:
						msgUploadFw();
						break;
					case msg_UPDATE_FW:
						msgUpdateFw();
						break;
					case msg_FW_TRANSMITTED:
						msgFwTransmitted();
						break;

					case msg_COMM_ERROR2:
						// The upload has stopped: the progress dialog goes with it.
						mDialog.dismiss();
						setToast(R.string.network_error2);
						break;
					default:
						break;
				}
			}
		};

		private void sendFwUploadMessage(int msg_id, String rx_pkt)
		{
			Message message = new Message();
			message.what = msg_id;
			message.obj = rx_pkt;
			mFwUploadHandler.sendMessage(message);
		}

		private void msgFwTransmitted()
		{
			int file_size;
			// Picks the size of the file now being sent, which is the length that ends this file's
			// loop.
			if (upload_file_id == boot_file_id)
				file_size = boot_size;
			else
				file_size = fw_size;

			transmit_size += read_size;

			total_transmit_size += read_size;
			Log.d(TAG, "transmit size:" + String.valueOf(transmit_size) + "total:" + String.valueOf(totalSize));

			// For example, a 10000-byte boot file is sent as 4096, 4096 and 1808 bytes;
			// transmit_size goes 4096, 8192, 10000, and the third acknowledgement ends the file.
			if (transmit_size >= file_size) {
				transmit_size = 0;

				try {
					if (upload_file_id == boot_file_id) {
						boot_fis.close();
					}
					else {
						fw_fis.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// Each 500 ms pause blocks the thread running mFwUploadHandler before the
					// binary socket is closed.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mApiUtil.closeTCPBinSocket();

				// The upload is complete when the firmware file is done, or when the boot file is
				// done and there is no firmware file (fw_size stays 0 when it is missing).
				if ((upload_file_id == fw_file_id) || ((upload_file_id == boot_file_id) && (fw_size == 0))) { // boot file + fw file transmitted
					// Setting this first keeps op-info polls from being sent while the update
					// command is in flight.
					state_fw_update = 1;
					/* FW upload completed */
					publishProgress(totalSize);
					mDialog.dismiss();
					setToastLong(R.string.Link_update_toast);
					Intent gt = new Intent(mCtx, LinkActivity.class);
					startActivity(gt);
					/* FW update */
					NetworkRequestUpdateFw();
				} else { /* boot file transmitted */
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Moves on to the firmware file, which needs its own CMD_UPLOAD_FW handshake
					// before its chunks are sent.
					upload_file_id++;
					NetworkRequestUploadFw();
				}
			}
			else {
				publishProgress(total_transmit_size);
				NetworkTransmitFw();
				upload_cnt++;
				// With 4096-byte chunks, a poll goes out about every 409,600 bytes. Its reply can
				// raise the firmware-failure dialog through msgGotOPInfoProc.
				if (upload_cnt%100 == 0)
					NetworkRequestOPInfo();
			}
		}

		/**
		 * Every acknowledged chunk goes back to msgFwTransmitted; a failure stops the chain
		 * through msg_COMM_ERROR2.
		 */
		private void respTransmitFw(String rx_pkt, int result)
		{
			Log.d(TAG, "respTransmitFw" + rx_pkt);
			if (result != Contants.COM_OK) {
				Log.d(TAG, "respTransmitFwError");
				sendFwUploadMessage(msg_COMM_ERROR2, rx_pkt);
			}
			else {
				sendFwUploadMessage(msg_FW_TRANSMITTED, rx_pkt);
			}
		}
		
		private void NetworkTransmitFw()
		{
			if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
				CallBackEvent callbackClass = new CallBackEvent() {
					public void cbMethod(String rx_pkt, int result) {
						respTransmitFw(rx_pkt, result);
					}
				};

				// Reads from whichever stream matches upload_file_id; those streams are opened in
				// NetworkRequestUploadFw.
				try {
					if (upload_file_id == boot_file_id)
						read_size = boot_fis.read(buffer);
					else
						read_size = fw_fis.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// When nothing is read, no packet goes out; msg_FW_TRANSMITTED is posted directly
				// so that msgFwTransmitted still runs.
				if (read_size > 0) {
					mApiUtil.getTCPBinRequest(buffer, read_size, callbackClass);
				}
				else {
					sendFwUploadMessage(msg_FW_TRANSMITTED, null);
				}

			}
		}
		
		private void msgUpdateFw()
		{
			NetworkResetSystem();
		}

		/**
		 * The permit is released on both outcomes. A successful reply without CMD_UPDATE_FW posts
		 * nothing, which ends the chain.
		 */
		private void respUpdateFw(String rx_pkt, int result)
		{
			Log.d(TAG, "respUpdateFw" + rx_pkt);
			if (result != Contants.COM_OK) {
				smp.release();
				Log.d(TAG, "respUpdateFwError");
				sendFwUploadMessage(msg_COMM_ERROR2, rx_pkt);
				return;
			}
			else {
				if (rx_pkt.contains("CMD_UPDATE_FW"))
					sendFwUploadMessage(msg_UPDATE_FW, rx_pkt);
			}
			smp.release();
		}
		
		private void NetworkRequestUpdateFw()
		{
			if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
				try {
					// Called from msgFwTransmitted, so this waits on the handler's thread until
					// any pending op-info poll releases the permit.
					smp.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				CallBackEvent callbackClass = new CallBackEvent() {
					public void cbMethod(String rx_pkt, int result) {
						respUpdateFw(rx_pkt, result);
					}
				};

				String pkt = "CMD_UPDATE_FW";
				mApiUtil.getTCPRequest(pkt, callbackClass);
			}
		}
		
		private void msgUploadFw()
		{
			NetworkTransmitFw();	
		}
		
		/**
		 * Only a reply containing CMD_UPLOAD_FW starts sending chunks; any other successful reply
		 * releases the permit and ends the chain.
		 */
		private void respUploadFw(String rx_pkt, int result) 
		{
			Log.d(TAG, "respUploadFw" + rx_pkt);
			if (result != Contants.COM_OK) {
				smp.release();
				Log.d(TAG, "respUploadFwError");
				sendFwUploadMessage(msg_COMM_ERROR2, rx_pkt);
				return;
			}
			else {
				
				if (rx_pkt.contains("CMD_UPLOAD_FW")) {
					sendFwUploadMessage(msg_UPLOAD_FW, rx_pkt);
				}
					
			}	
			smp.release();
		}
		
		/**
		 * The first call comes from doInBackground on a worker thread; the second comes from
		 * msgFwTransmitted on the handler's thread.
		 */
		private void NetworkRequestUploadFw()
		{
			if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
				try {
					smp.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				CallBackEvent callbackClass = new CallBackEvent() {
					public void cbMethod(String rx_pkt, int result) {
						respUploadFw(rx_pkt, result);
					}
				};
				String cmd;
				try {
					if (upload_file_id == boot_file_id) {
						boot_fis = new FileInputStream(as_boot_file);
						// For example, a 10000-byte file named boot.bin gives
						// "CMD_UPLOAD_FW,boot.bin,10000", announcing the byte count the chunk loop
						// will reach.
						cmd = "CMD_UPLOAD_FW," + boot_file.getName() + "," + String.valueOf(boot_size);
					} else {
						fw_fis = new FileInputStream(as_fw_file);
						cmd = "CMD_UPLOAD_FW," + fw_file.getName() + "," + String.valueOf(fw_size);
					}
				}
				catch (Exception e) {
					// If a stream cannot be opened, the permit is released, the progress dialog is
					// dismissed and an error dialog is shown, and no packet is sent.
					smp.release();
					mDialog.dismiss();
					Upload_Error();
					return;

				}
				mApiUtil.getTCPRequest(cmd, callbackClass);

			}
		}
		
		/**
		 * Only failures are handled; a successful reset reply posts nothing, and the update flow
		 * ends here.
		 */
		private void respResetSystem(String rx_pkt, int result)
		{
			Log.d(TAG, "respSetCommand" + rx_pkt);
			if (result != Contants.COM_OK) {
				Log.d(TAG, "respSetCommandError");
				sendFwUploadMessage(msg_COMM_ERROR2, rx_pkt);
			}
		}
		
		private void NetworkResetSystem()
		{
			if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
				CallBackEvent callbackClass = new CallBackEvent() {
					public void cbMethod(String rx_pkt, int result) {
						respResetSystem(rx_pkt, result);
					}
				};
				
				String pkt = "CMD_RESET_SYSTEM";
				mApiUtil.getTCPRequest(pkt, callbackClass);
			}
		}



		/**
		 * Has no effect on the flow; the dialog is also made non-cancelable in onPreExecute.
		 */
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		};



		@Override
		protected Long doInBackground(HttpResponse... arg0) {
			try {
				// If the boot file exists, the upload starts with it; otherwise it starts with the
				// firmware file.
				if (as_boot_file.exists()) {
					upload_file_id = boot_file_id;
				} else {
					upload_file_id = fw_file_id;
				}

				if (as_boot_file.exists()) {
					// Lengths are cast to int, so a file of 2 GiB or more would give a wrong size.
					// For example, 10000 and 50000 bytes give totalSize 60000 and a progress
					// maximum of 60000.
					boot_size = (int) as_boot_file.length();
				}
				if (as_fw_file.exists()) {
					fw_size = (int) as_fw_file.length();
				}

				totalSize = boot_size + fw_size;

				mDialog.setMax(totalSize);
				NetworkRequestUploadFw();
			}catch (Exception e){
				Upload_Error();
			}





			// Returns as soon as the first request is sent; the upload goes on in the callbacks
			// after the task has finished.
			return 0L;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}

		/**
		 * Runs on the UI thread before doInBackground, so the dialog is showing before the first
		 * upload request.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setCancelable(false); 
			mDialog.setOnCancelListener(cancelListener); 
			mDialog.setMessage(getString(R.string.Link_alert_message7));
			mDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if(mDialog.isShowing()){
				mDialog.setProgress(progress[0]);
			}
			// The final publishProgress(totalSize) in msgFwTransmitted meets this check and
			// dismisses the dialog, if it is still showing.
			if(totalSize==progress[0]){
				if(mDialog.isShowing()){
					mDialog.dismiss();
				}
			}
		}

	}
	

}
