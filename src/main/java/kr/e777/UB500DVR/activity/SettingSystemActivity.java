/*
 * Edits system settings (storage partition, language, PIP division, full-screen channel) and sends
 * device commands to format storage and to reset to defaults. While the screen is open the
 * settings live as ints, and onStop writes them back into the stored settings string. Device
 * commands are APIUtil TCP requests whose callbacks post a message to mHandler, and each handled
 * message starts the next step. A changed partition runs the chain set-partition, then format,
 * then repeated op-info polls until the format state reads complete or error. A failed request
 * ends its chain with a network toast.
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
import android.widget.TextView;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.OperationInfo;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingSystemActivity extends BaseActivity {

	private int memoryassign;
	private int language;
	private int pipdivision;
	private int fullscreen_ch;
	/**
	 * Camera count read from preferences; it sets where the full-screen channel cycle in onClick
	 * wraps.
	 */
	private int max_cam_no;
	private SetupVO mSetupVO;
	private TextView setting_system_memoryassign_text;
	private TextView setting_system_language_text;
	private TextView setting_system_pip_div_text;
	private TextView setting_system_full_screen_ch_text;
	private DialogBase mDialogBase;
	private MyProgressDialog progDialog;

	private static final String SD_NO = "1";
	
	/**
	 * Message ids for mHandler, numbered 1 to 5 in order; handleMessage dispatches on them.
	 */
	private final int msg_SET_SD_PARTITION = 1;
	private final int msg_GOT_STORAGE_FORMAT = msg_SET_SD_PARTITION + 1;
	private final int msg_GOT_OP_INFO = msg_GOT_STORAGE_FORMAT + 1;
	private final int msg_SYSTEM_INITIALIZED = msg_GOT_OP_INFO + 1;
	private final int msg_COMM_ERROR = msg_SYSTEM_INITIALIZED + 1;
	
	/**
	 * Values of the op-info FORMAT_STATE field checked in msgGotOPInfoProc; any state other than
	 * FORMAT_OK or FORMAT_ERROR keeps the polling going.
	 */
	private final String DURING_FORMAT = "1",FORMAT_OK = "2",FORMAT_ERROR = "3";
	private static String TAG = "SYSTEM";
	private APIUtil mApiUtil = new APIUtil();
	private OperationInfo mOperInfo = new OperationInfo();
	/**
	 * Partition value as loaded or as last confirmed; onBackPressed compares memoryassign against
	 * it to detect an unsaved partition change.
	 */
	private int memoryassign_backup;
	
	/**
	 * Built during construction with the no-argument Handler constructor, so handleMessage runs on
	 * that thread's looper whatever thread the APIUtil callbacks use; each case gets the response
	 * string in msg.obj.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case msg_SET_SD_PARTITION:
				msgSetSDPartition(msg.obj.toString());
				break;
			case msg_GOT_STORAGE_FORMAT:
				msgFormatProc(msg.obj.toString());
				break;
			case msg_GOT_OP_INFO:
				msgGotOPInfoProc(msg.obj.toString());
				break;
			case msg_SYSTEM_INITIALIZED:
				msgSystemInitialized(msg.obj.toString());
				break;
			case msg_COMM_ERROR:
				setToast(R.string.network_error2);
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContent(R.layout.activity_setting_system);
        activitylist.add(this);

        // Called here, before any getTCPRequest this screen makes later.
        mApiUtil.allocPktQueue();
        
        setting_system_memoryassign_text=(TextView)findViewById(R.id.setting_system_memoryassign_text);
        setting_system_language_text=(TextView)findViewById(R.id.setting_system_language_text);
        setting_system_pip_div_text=(TextView)findViewById(R.id.setting_system_pip_div_text);
        setting_system_full_screen_ch_text=(TextView)findViewById(R.id.setting_system_full_screen_ch_text);
        
        findViewById(R.id.setting_system_memoryassign_left).setOnClickListener(this);
        findViewById(R.id.setting_system_memoryassign_right).setOnClickListener(this);
        findViewById(R.id.setting_system_language_left).setOnClickListener(this);
        findViewById(R.id.setting_system_language_right).setOnClickListener(this);
        findViewById(R.id.setting_system_pipdiv_left).setOnClickListener(this);
        findViewById(R.id.setting_system_pipdiv_right).setOnClickListener(this);
        findViewById(R.id.setting_system_fullscreen_ch_left).setOnClickListener(this);
        findViewById(R.id.setting_system_fullscreen_ch_right).setOnClickListener(this);
        findViewById(R.id.setting_system_storageformat).setOnClickListener(this);

        findViewById(R.id.setting_system_initialize).setOnClickListener(this);

        mSetupVO=Setting.getSettingValue(pref.getSETTINGVALUE());
        max_cam_no=pref.getCAM_NUMBER();

		setInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages and any pending op-info poll runnable, so no handler step runs
		// after the screen is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	  
	    // When back was pressed and the partition change declined, memoryassign was already
	    // restored from the backup before finish(), so the old value is what gets stored here.
	    mSetupVO.setSDFolderPartition(String.valueOf(memoryassign));
	    mSetupVO.setLanguage(String.valueOf(language)); 
	    mSetupVO.setPIPDivision(String.valueOf(pipdivision));
	    mSetupVO.setFullScreenCh(String.valueOf(fullscreen_ch));
	 
	    String strSetting=Setting.setSettingList(mSetupVO);
	    pref.setSETTINGVALUE(strSetting);
	}

	 @Override
     public void onBackPressed() {
		 // A changed partition is confirmed first. When isCancel() is true the new value becomes
		 // the backup and the partition, format and poll chain starts while the screen stays open;
		 // otherwise the old value is restored and the screen closes.
		 if(memoryassign!=memoryassign_backup){
			 mDialogBase=new DialogBase(mCtx,getString(R.string.setting_storageformat_title),getString(R.string.setting_part_chg_storageformat_message),getString(R.string.setting_storageformat_ok),getString(R.string.no));
			 mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if(mDialogBase.isCancel()){
							memoryassign_backup=memoryassign;
							PartitionChgedStorageFormat();
						}
						else
						{
							memoryassign=memoryassign_backup;
							finish();
						}
					}
				});
			 mDialogBase.show();		 
		 }
		 else
			 super.onBackPressed();
     }
	
	
	private void msgFormatProc(String strData) {
		// The format response body is not read; its arrival only starts the first op-info poll.
		NetworkRequestOPInfo();
	}
	
	private void msgGotOPInfoProc(String strData) {
		 String[] token = null; 
		 String delims = ","; 
		 // Input is comma-separated KEY:value tokens, e.g. "REC_STATE:1,FORMAT_STATE:2" sets the
		 // record state to "1" and the format state to "2". Keys are matched with contains() in
		 // this order, and only the text between the first and second ':' is kept; a matching
		 // token without ':' throws ArrayIndexOutOfBoundsException.
		 token = strData.split(delims); 
		  
		 for(String info : token){	 
			 if(info.contains("DRV_MODE")){ 
				 OperationInfo.setDrivingMode(info.split(":")[1]); 
			  }else if(info.contains("REC_STATE")){ 
				  OperationInfo.setRecordState(info.split(":")[1]); 
			  }else if(info.contains("GPS_STATE")){ 
				  OperationInfo.setGPSState(info.split(":")[1]); 
			  }else if(info.contains("FORMAT_STATE")){ 
				  OperationInfo.setFormatState(info.split(":")[1]); 
			  }else if(info.contains("TIME")){ 
				  OperationInfo.setTimeValue(info.split(":")[1]); 
			  }else if(info.contains("ERR_STATE")){ 
				  OperationInfo.setErrorState(info.split(":")[1]); 
			  }
		  }

		 	// The format state is held in OperationInfo's static setters and getters, so a value
		 	// stored from an earlier response still counts when this response lacks FORMAT_STATE.
		 	if(OperationInfo.getFormatState().equals(FORMAT_OK) || OperationInfo.getFormatState().equals(FORMAT_ERROR)){
			 	
				if(OperationInfo.getFormatState().equals(FORMAT_OK))
				{
					mDialogBase=new DialogBase(mCtx,getString(R.string.setting_storageformat_title),getString(R.string.setting_storage_format_complete),getString(R.string.ok),null);
				}
				else
				{
					mDialogBase=new DialogBase(mCtx,getString(R.string.setting_storageformat_title),getString(R.string.setting_storage_format_error),getString(R.string.ok),null);
				}
				mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Closing the result dialog with isCancel() true calls AllFinish and opens
						// LinkActivity.
						if(mDialogBase.isCancel()){
						 	AllFinish();
							startActivity(new Intent(mCtx, LinkActivity.class));
						}
					}
				});
				mDialogBase.show();	
			}
			else
			{
				// still formatting: poll the operation info again
				setToast(R.string.setting_storage_formatting);
	 			// Polls every 3000 ms with no retry limit. The loop ends only on state 2 or 3, a
	 			// failed request, no device Wi-Fi, or when this screen is destroyed.
	 			mHandler.postDelayed(new Runnable() { 
					public void run() { 
						NetworkRequestOPInfo();
					} 
				}, 3000); 
			}
		 
				
	}
	
	private void msgSystemInitialized(String strData) {
		setToast(R.string.setting_initialize_complete);
		AllFinish();
		startActivity(new Intent(mCtx, LinkActivity.class));
	}
	
	/**
	 * Builds a new Message that carries strData as obj and queues it on mHandler, so the steps run
	 * on the handler's thread in the order they arrive.
	 */
	private void sendInnerMessage(int msg_what, String strData) {
		Message msg = new Message();
		msg.what = msg_what;
		msg.obj = strData;
		mHandler.sendMessage(msg);
	}
	
	private void respCmdOpInfo(String strData,int errorcode) {
		 
		 Log.d(TAG, "respCmdOpInfo" + strData);
		 
		 // A failed op-info request stops the format polling with a network toast.
		 if(errorcode != Contants.COM_OK)
		 {
			 Log.d(TAG, "respCmdOpInfoError");
			 sendInnerMessage(msg_COMM_ERROR, strData);
			 return;
		 }
			 
		  sendInnerMessage(msg_GOT_OP_INFO, strData);
	}
	
	private void NetworkRequestOPInfo() {
		
		 APIUtil.CallBackEvent callback;
		 
		 // Without the device Wi-Fi this returns silently: no request, no message and no toast, so
		 // any chain in progress stops here.
		 if(!CommonUtil.getBBWifi(mCtx, wifiManager, pref))
			 return;
		  
		callback = new APIUtil.CallBackEvent() {
			 public void cbMethod(String strData,int errorcode) {
				 respCmdOpInfo(strData,errorcode); 
			 } 
		};
		  
		mApiUtil.getTCPRequest("GET_BBOX_OP_INFO", callback);
	}
	
	private void msgSetSDPartition(String strData) {
		NetworkRequestStorageformat();
	}

	private void setInit()
	{
		// The working value and the backup both start from the stored partition, so onBackPressed
		// sees no change until a click alters memoryassign.
		memoryassign_backup = memoryassign = Integer.parseInt(mSetupVO.getSDFolderPartition());
		language=Integer.parseInt(mSetupVO.getLanguage());
		pipdivision=Integer.parseInt(mSetupVO.getPIPDivision());
		fullscreen_ch=Integer.parseInt(mSetupVO.getFullScreenCh());
		setView();
	}
	
	private void setView()
	{
		// These four settings count from 1; a value outside the handled cases leaves its label
		// unchanged.
		if(memoryassign == 1)
			setting_system_memoryassign_text.setText(getString(R.string.setting_memory1));
		else if(memoryassign == 2)
			setting_system_memoryassign_text.setText(getString(R.string.setting_memory2));
		else if(memoryassign == 3)
			setting_system_memoryassign_text.setText(getString(R.string.setting_memory3));
		if(language == 1)
			setting_system_language_text.setText(getString(R.string.setting_language0));
		else if(language == 2)
			setting_system_language_text.setText(getString(R.string.setting_language1));
		else if(language == 3)
			setting_system_language_text.setText(getString(R.string.setting_language2));
		else if(language == 4)
			setting_system_language_text.setText(getString(R.string.setting_language3));
		if(pipdivision == 1)
			setting_system_pip_div_text.setText(getString(R.string.setting_pipdiv1));
		else if(pipdivision == 2)
			setting_system_pip_div_text.setText(getString(R.string.setting_pipdiv2));
		else if(pipdivision == 3)
			setting_system_pip_div_text.setText(getString(R.string.setting_pipdiv3));
		if(fullscreen_ch == 1)
			setting_system_full_screen_ch_text.setText(getString(R.string.setting_fullscreen_ch1));
		else if(fullscreen_ch == 2)
			setting_system_full_screen_ch_text.setText(getString(R.string.setting_fullscreen_ch2));
		else if(fullscreen_ch == 3)
			setting_system_full_screen_ch_text.setText(getString(R.string.setting_fullscreen_ch3));
		else if(fullscreen_ch == 4)
			setting_system_full_screen_ch_text.setText(getString(R.string.setting_fullscreen_ch4));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.setting_system_memoryassign_left:
				// Each pair of arrows cycles with wrap-around: for the partition, left goes 1 to 3
				// to 2 to 1, and right goes 1 to 2 to 3 to 1.
				if(memoryassign == 1)
					memoryassign=3;
				else if(memoryassign == 2)
					memoryassign=1;
				else if(memoryassign == 3)
					memoryassign=2;
				break;
			case R.id.setting_system_memoryassign_right:
				if(memoryassign == 1)
					memoryassign=2;
				else if(memoryassign == 2)
					memoryassign=3;
				else if(memoryassign == 3)
					memoryassign=1;
				break;
			case R.id.setting_system_language_left:
				if(language == 1)
					language=4;
				else if(language == 2)
					language=1;
				else if(language == 3)
					language=2;
				else if(language == 4)
					language=3;
				break;
			case R.id.setting_system_language_right:
				if(language == 1)
					language=2;
				else if(language == 2)
					language=3;
				else if(language == 3)
					language=4;
				else if(language == 4)
					language=1;
				break;
			case R.id.setting_system_pipdiv_left:
				if(pipdivision == 1)
					pipdivision=3;
				else if(pipdivision == 2)
					pipdivision=1;
				else if(pipdivision == 3)
					pipdivision=2;
				break;
			case R.id.setting_system_pipdiv_right:
				if(pipdivision == 1)
					pipdivision=2;
				else if(pipdivision == 2)
					pipdivision=3;
				else if(pipdivision == 3)
					pipdivision=1;
				break;
			case R.id.setting_system_fullscreen_ch_left:
				// Left from channel 1 wraps to the highest camera: max_cam_no 2 gives 2, 3 gives
				// 3, and any other count gives 4.
				if(fullscreen_ch == 1){
					if(max_cam_no==2)
						fullscreen_ch=2;
					else if(max_cam_no==3)
						fullscreen_ch=3;
					else
						fullscreen_ch=4;
				}
				else if(fullscreen_ch == 2)
					fullscreen_ch=1;
				else if(fullscreen_ch == 3)
					fullscreen_ch=2;
				else if(fullscreen_ch == 4)
					fullscreen_ch=3;
				break;
			case R.id.setting_system_fullscreen_ch_right:
				// Right goes back to 1 after the last camera: with max_cam_no 2 the cycle is 1, 2,
				// 1; with 3 it is 1, 2, 3, 1; with any other count it runs 1 to 4.
				if(fullscreen_ch == 1)
					fullscreen_ch=2;
				else if(fullscreen_ch == 2){
					if(max_cam_no==2)
						fullscreen_ch=1;
					else
						fullscreen_ch=3;
				}
				else if(fullscreen_ch == 3){
					if(max_cam_no==3)
						fullscreen_ch=1;
					else
						fullscreen_ch=4;
				}
				else if(fullscreen_ch == 4)
					fullscreen_ch=1;
				break;
			case R.id.setting_system_storageformat:
				// A direct format skips the partition update; isCancel() true sends the format
				// request, and its response starts the op-info polling.
				mDialogBase=new DialogBase(mCtx,getString(R.string.setting_storageformat_title),getString(R.string.setting_storageformat_message),getString(R.string.setting_storageformat_ok),getString(R.string.no));
				mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if(mDialogBase.isCancel())
							NetworkRequestStorageformat();
					}
				});
				mDialogBase.show();
				break;
				
			case R.id.setting_system_initialize:
				// Reset to defaults; on success msgSystemInitialized shows a toast, calls
				// AllFinish and opens LinkActivity.
				mDialogBase=new DialogBase(mCtx,getString(R.string.setting_initialize_title),getString(R.string.setting_initialize_message),getString(R.string.setting_initialize_ok),getString(R.string.no));
				mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if(mDialogBase.isCancel())
							NetworkRequestConfreset();
					}
				});
				mDialogBase.show();
				break;
		}
		// Runs for every clicked id, so the format and reset buttons also mark the settings as
		// changed.
		setView();
		pref.setSETTINGCHANG(true);
	}
	
 
	private void respCmdStorageFormat(String strData,int errorcode) {

		 Log.d(TAG, "respCmdStorageFormat" + strData);

		 // All four response handlers take this error path: msg_COMM_ERROR only shows a toast, so
		 // no next step is requested.
		 if(errorcode != Contants.COM_OK)
		 {
			 Log.d(TAG, "respCmdStorageFormatError");
			 sendInnerMessage(msg_COMM_ERROR, strData);
			 return;
		 }

		 sendInnerMessage(msg_GOT_STORAGE_FORMAT, strData);
	}

	private void NetworkRequestStorageformat() {

		 APIUtil.CallBackEvent callback;
		 
		 if(!CommonUtil.getBBWifi(mCtx, wifiManager, pref))
			 return;
		 
		 callback = new APIUtil.CallBackEvent() {
			 public void cbMethod(String strData,int errorcode) {
					respCmdStorageFormat(strData,errorcode); 
			 } 
			 
		 };

		 mApiUtil.getTCPRequest("CMD_BBOX_SETTING,SD_FORMAT:" + SD_NO, callback); 
		 
	}
	
	private void respSetSDPartition(String strData,int errorcode) {

		 Log.d(TAG, "respSetSDPartition" + strData);

		 if(errorcode != Contants.COM_OK)
		 {
			 Log.d(TAG, "respSetSDPartitionError");
			 sendInnerMessage(msg_COMM_ERROR, strData);
			 return;
		 }

		 sendInnerMessage(msg_SET_SD_PARTITION, strData);
	}

	private void NetworkRequestSetSDPartition() {

		 APIUtil.CallBackEvent callback;
		 
		 if(!CommonUtil.getBBWifi(mCtx, wifiManager, pref))
			 return;
		 
		 callback = new APIUtil.CallBackEvent() {
			 public void cbMethod(String strData,int errorcode) {
					respSetSDPartition(strData,errorcode); 
			 } 
			 
		 };

		 // Sends the pending partition, e.g. memoryassign 2 gives
		 // "SET_BBOX_SETTING_INFO,SD_PARTITION:2"; on success msgSetSDPartition sends the format
		 // request.
		 String strSetData = "SET_BBOX_SETTING_INFO,SD_PARTITION:" + String.valueOf(memoryassign);
		 
		 mApiUtil.getTCPRequest(strSetData, callback); 
		 
		 
	}

	
	/**
	 * Start of the partition-change chain from onBackPressed; it only sends the set-partition
	 * request, and each later step follows from the one before.
	 */
	private void PartitionChgedStorageFormat() {
		NetworkRequestSetSDPartition();
	}
	
	
	private void respCmdResetDefault(String strData,int errorcode) {

		 Log.d(TAG, "respCmdResetDefault" + strData);

		 if(errorcode != Contants.COM_OK)
		 {
			 Log.d(TAG, "respCmdResetDefaultError");
			 sendInnerMessage(msg_COMM_ERROR, strData);
			 return;
		 }

		 sendInnerMessage(msg_SYSTEM_INITIALIZED, strData);
	}
 
	private void NetworkRequestConfreset() {

		 APIUtil.CallBackEvent callback;
		 
		 if(!CommonUtil.getBBWifi(mCtx, wifiManager, pref))
			 return;
		 
		 callback = new APIUtil.CallBackEvent() {
			 public void cbMethod(String strData,int errorcode) {
					respCmdResetDefault(strData,errorcode); 
			 } 
			 
		 };
		 mApiUtil.getTCPRequest("CMD_BBOX_SETTING,SET_INITIALIZE", callback);  
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id)
		{
		// DIALOG_WAIT builds a cancelable, indeterminate progress dialog with empty title and message.
		// Other ids return null.
		case DIALOG_WAIT:
			progDialog = MyProgressDialog.show(this, "", "", true, true, null);
			dialog  = progDialog;
			break;
		}
		return dialog;
	}
}
