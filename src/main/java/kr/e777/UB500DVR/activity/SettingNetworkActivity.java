/*
 * Sets a new Wi-Fi password for the recorder and sends it over TCP together with the stored SSID.
 * The OK button checks the two password fields, and NetworkRequestSetNetwork sends the command
 * when getBBWifi allows it. The reply callback is relayed through mHandler to the activity's
 * thread. On success the user sees a completion toast, LinkActivity opens and this screen
 * finishes. On failure a network error toast is shown and the screen stays open.
 */
package kr.e777.UB500DVR.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;

public class SettingNetworkActivity extends BaseActivity {
  private static String TAG = "WIFI";
  private EditText settingNetworkName, settingNetworkPw, settingNetworkPwCheck;
  private TextView settingNetworkExplain;

  // Handler Message
  private final int msg_SET_CONFIGURATION = 1;
  private final int msg_COMM_ERROR = 2;

  private APIUtil mApiUtil = new APIUtil();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContent(R.layout.activity_setting_network);
    activitylist.add(this);

    mApiUtil.allocPktQueue();

    findViewById(R.id.setting_network_no).setOnClickListener(this);
    findViewById(R.id.setting_network_ok).setOnClickListener(this);

    settingNetworkName = findViewById(R.id.setting_network_name);
    settingNetworkPw = findViewById(R.id.setting_network_pw);
    settingNetworkPwCheck = findViewById(R.id.setting_network_pw_check);
    settingNetworkExplain = findViewById(R.id.setting_network_explain);
    // The explanation shows only the part before the first underscore, so an SSID of cam_01
    // appears as cam. An SSID that begins with an underscore gives an empty first part.
    if (pref.getSSID().contains("_")) {
      String ssidParts[] = pref.getSSID().split("_");
      settingNetworkExplain.setText(String.format(getString(R.string.setting_network_explain), ssidParts[0]));
    }
    else {
      settingNetworkExplain.setText(String.format(getString(R.string.setting_network_explain), pref.getSSID()));
    }
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);

    switch (v.getId()) {
      // 취소
      case R.id.setting_network_no: {
        finish();
        break;
      }

      // 확인
      case R.id.setting_network_ok: {

        // The checks run in order: empty fields first, then an exact length of 8 for both fields,
        // then equality. A pair of 7-character entries therefore fails the length check before
        // they are compared.
        if (settingNetworkPw.getText().toString().length() == 0 || settingNetworkPwCheck.getText().toString().length() == 0) {
          setToast(getString(R.string.setting_network_pw_error03));
        } else if (settingNetworkPw.getText().toString().length() != 8 || settingNetworkPwCheck.getText().toString().length() != 8) {
          setToast(getString(R.string.setting_network_pw_error01));
        } else if (!settingNetworkPw.getText().toString().equals(settingNetworkPwCheck.getText().toString())) {
          setToast(getString(R.string.setting_network_pw_error02));
        } else {
          NetworkRequestSetNetwork();
        }

        break;
      }
    }
  }

  /**
   * Opens LinkActivity and then finishes, so this screen is not left in the back stack behind it.
   */
  private void msgSetConfiguration(String body) {
    setToast(getString(R.string.setting_network_complete));
    Intent i = new Intent(mCtx, LinkActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    startActivity(i);
    finish();
  }


  // ----------------------------------------------------------------------------------------------
  // Dispatch TCP Response
  // ----------------------------------------------------------------------------------------------
  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case msg_COMM_ERROR: {
          setToast(R.string.network_error2);
          break;
        }
        case msg_SET_CONFIGURATION: {
          msgSetConfiguration(msg.obj.toString());
          break;
        }
        default:
          break;
      }
    }
  };

  /**
   * Carries the callback's result onto the thread that created mHandler, the activity's own
   * thread, where toasts and activity starts are made.
   */
  private void sendInnerMessage(int what, String body) {
    Message message = new Message();
    message.what = what;
    message.obj = body;
    mHandler.sendMessage(message);
  }

  private void respSetConfiguration(String body, int result) {
    Log.d(TAG, ("respSetConfiguration" + body));
    // Any result other than COM_OK is a failure and leaves the screen open.
    if (result != Contants.COM_OK) {
      Log.d(TAG, ("respSetConfigurationError"));
      sendInnerMessage(msg_COMM_ERROR, body);
    }
    else {
      sendInnerMessage(msg_SET_CONFIGURATION, body);
    }
  }

  // ----------------------------------------------------------------------------------------------
  // Network Request
  // ----------------------------------------------------------------------------------------------
  private void NetworkRequestSetNetwork() {
    // When getBBWifi returns false, nothing is sent and the user sees no message.
    if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {

      // callback definition
      APIUtil.CallBackEvent myCB = new APIUtil.CallBackEvent() {
        @Override
        public void cbMethod(String body, int returnValue) {
          // callback function
          respSetConfiguration(body, returnValue);
        }
      };

      // The SSID is sent whole, underscore suffix included, for example
      // CMD_BBOX_SETTING,WIFI_SSID:cam_01,WIFI_PASS: followed by the eight typed characters.
      String requestMsg = "CMD_BBOX_SETTING" + "," + "WIFI_SSID:" + pref.getSSID() + "," + "WIFI_PASS:" + settingNetworkPw.getText().toString();
      mApiUtil.getTCPRequest(requestMsg,myCB);
    }
  }
  
}
