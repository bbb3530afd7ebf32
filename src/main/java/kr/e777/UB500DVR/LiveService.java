/*
 * Background service that checks every three seconds that the device still answers. onCreate
 * starts a Handler loop. Each pass runs only while CommonUtil.getBBWifi reports the device
 * network; it sends a GET_BBOX_OP_INFO request through APIUtil and reschedules itself. A failed
 * reply goes through msgHandler, which broadcasts "ServiceStop" for BaseActivity to act on, and
 * BaseActivity starts and stops this service around the resume and pause of certain screens.
 */
package kr.e777.UB500DVR;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.E777SharedPreferences;

public class LiveService extends Service{

	private String TAG = LiveService.class.getSimpleName();
	
	private WifiManager wifiManager;
	private E777SharedPreferences pref;

	private Handler mHandler;

	private int count = 0;

    private APIUtil mApiUtil = new APIUtil();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
        // Prepared once, before the first request is scheduled below.
        mApiUtil.allocPktQueue();
        mHandler = new Handler();
        // The first check runs after 3 s, so pref and wifiManager are already set by then: both
        // are assigned later in this same onCreate call on the main thread.
        mHandler.postDelayed(ServiceRunnable, 3000);

		if(pref == null){
			pref = E777SharedPreferences.getInstance(LiveService.this);
		}
		if(wifiManager == null){
			wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed, and onCreate then
		// restarts the polling loop.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(0);
		// Without this, the loop would keep posting checks after the service is gone.
		mHandler.removeCallbacks(ServiceRunnable);
		Log.d(TAG, "onDestroy");
	}

	// Every 3 seconds while the BBOX Wi-Fi stays connected, checks that the BBOX still answers
	private Runnable ServiceRunnable = new Runnable(){

		@Override
		public void run() {

			// When the check fails, nothing is reposted, so polling stops until the service is
			// created again.
			if(CommonUtil.getBBWifi(LiveService.this, wifiManager, pref)){
				NetworkAlive_Check();
				mHandler.postDelayed(ServiceRunnable, 3000);
			}
		}
	};

	private final int msg_COMM_ERROR = 0x0001;
	private void msgCommuErrorService() {
		sendBroadcast(new Intent("ServiceStop"));
	}
	private void sendInnerMessage(int msg_type, String sURL){
        Message msg = new Message();
        msg.what = msg_type;
        msg.obj = sURL;
        // Handing off to msgHandler sends the broadcast on that handler's thread, whichever thread
        // the APIUtil callback arrives on; msg.obj is carried but never read.
        msgHandler.sendMessage(msg);
	}
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the service.
	 */
	private Handler msgHandler = new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what) {
    		  case msg_COMM_ERROR:
    			msgCommuErrorService();
    			break;
    		}
    	}
    };
	
	private void respCmdGetOperInfo(String response, int result){
		Log.d(TAG, "respCmdGetOperInfo" + response);
		// Only failures lead to action; a COM_OK reply is just logged.
		if(result != Contants.COM_OK){
			Log.d(TAG, "respCmdGetOperInfoError");
			sendInnerMessage(msg_COMM_ERROR, response);		}
	}
	private void NetworkAlive_Check(){
        APIUtil.CallBackEvent cbEvent = new APIUtil.CallBackEvent() {
            @Override
            public void cbMethod(String response, int result) {
            	respCmdGetOperInfo(response, result);
            }
        };
        mApiUtil.getTCPRequest(Contants.GET_BBOX_OP_INFO, cbEvent);
	}

}
