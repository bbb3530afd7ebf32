/*
 * Lets the user edit the recorder's clock one field at a time, or push the phone's current time to
 * the device over TCP. The starting time is parsed from the BBoxTime string in the saved SetupVO
 * and held in mCalendar. Each button press adjusts mCalendar and redraws the six labels through
 * setView. Pressing setting_time_set copies the phone clock, saves it to preferences at once and
 * sends a SET_TIME command. Other edits only raise change flags, and onPause then writes mCalendar
 * back into the saved settings. The device's reply arrives through a callback that is relayed to
 * mHandler, which shows a toast only on failure.
 */
package kr.e777.UB500DVR.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingDateCurrentActivity extends BaseActivity {

    /**
     * Snapshot of mCalendar's fields taken by setView; month is zero-based, as Calendar returns
     * it.
     */
    private int year, month, day, hour, min, second;
    private TextView year_text, month_text, day_text, hour_text, min_text, second_text;

    /**
     * Working copy of the time being edited. Every button press changes it, and setView derives
     * both the fields above and the labels from it.
     */
    private Calendar mCalendar;
    /**
     * Set only by the setting_time_set branch of onClick and cleared again in the same call, so it
     * never carries over to the next click.
     */
    private boolean time_sync = false;

    /**
     * Parsed settings record. Its BBoxTime string is read at startup and overwritten whenever the
     * time is saved.
     */
    private SetupVO mSetupVO;

    // Handler Message
    private final int msg_COMM_ERROR = 1;
    private final int msg_TIME_UPDATED = 2;

    /**
     * Each screen owns its own APIUtil instance; allocPktQueue is called in onCreate before any
     * request can be sent from onClick.
     */
    private APIUtil mApiUtil = new APIUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_setting_date_current);
        activitylist.add(this);

        mApiUtil.allocPktQueue();

        year_text = findViewById(R.id.year_text);
        month_text = findViewById(R.id.month_text);
        day_text = findViewById(R.id.day_text);
        hour_text = findViewById(R.id.hour_text);
        min_text = findViewById(R.id.min_text);
        second_text = findViewById(R.id.second_text);

        findViewById(R.id.year_plus).setOnClickListener(this);
        findViewById(R.id.year_minus).setOnClickListener(this);
        findViewById(R.id.month_plus).setOnClickListener(this);
        findViewById(R.id.month_minus).setOnClickListener(this);
        findViewById(R.id.day_plus).setOnClickListener(this);
        findViewById(R.id.day_minus).setOnClickListener(this);

        findViewById(R.id.hour_plus).setOnClickListener(this);
        findViewById(R.id.hour_minus).setOnClickListener(this);
        findViewById(R.id.min_plus).setOnClickListener(this);
        findViewById(R.id.min_minus).setOnClickListener(this);
        findViewById(R.id.second_plus).setOnClickListener(this);
        findViewById(R.id.second_minus).setOnClickListener(this);
        findViewById(R.id.setting_time_set).setOnClickListener(this);

        // Settings must be loaded before setInit, which parses BBoxTime from this record.
        mSetupVO = Setting.getSettingValue(pref.getSETTINGVALUE());
        setInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // In this class the flag is set only by the plus/minus branch of onClick, so leaving
        // without such an edit saves nothing here. The setting_time_set path has already saved in
        // update_system_time.
        if (pref.getSETTINGCHANG_TIME()) {
            String BBTime;
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd-HH/mm/ss");
            System.out.println("cms : " + dateformat.format(mCalendar.getTime()));
            BBTime = dateformat.format(mCalendar.getTime());
            mSetupVO.setBBoxTime(BBTime);
            String setstr = Setting.setSettingList(mSetupVO);
            pref.setSETTINGVALUE(setstr);
        }
    }

    private void setInit() {
        mCalendar = Calendar.getInstance();
        // The same pattern is used when the string is written back in onPause and
        // update_system_time, so a saved value parses again on the next visit.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd-HH/mm/ss");
        Date date;
        // If BBoxTime does not match the pattern, the exception is only printed. mCalendar then
        // keeps the phone's current time, so the screen still shows a complete clock.
        try {
            date = dateformat.parse(mSetupVO.getBBoxTime());
            mCalendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        setView();
    }

    private void setView() {
        year = mCalendar.get(Calendar.YEAR);
        month = mCalendar.get(Calendar.MONTH);
        day = mCalendar.get(Calendar.DAY_OF_MONTH);
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        min = mCalendar.get(Calendar.MINUTE);
        second = mCalendar.get(Calendar.SECOND);

        year_text.setText(String.format(getString(R.string.setting_time_year), year));
        // Calendar.MONTH counts from 0, so a stored month value of 0 is shown as 1.
        month_text.setText(String.format(getString(R.string.setting_time_month), month + 1));
        day_text.setText(String.format(getString(R.string.setting_time_day), day));

        hour_text.setText(String.format(getString(R.string.setting_time_hour), hour));
        min_text.setText(String.format(getString(R.string.setting_time_minute), min));
        second_text.setText(String.format(getString(R.string.setting_time_second), second));
    }

    // ----------------------------------------------------------------------------------------------
    // Dispatch TCP Response
    // ----------------------------------------------------------------------------------------------
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Success produces no visible feedback; only a failure shows the network error toast.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_COMM_ERROR: {
                    setToast(R.string.network_error2);
                    break;
                }
                case msg_TIME_UPDATED:
                default: {
                    break;
                }
            }
        }
    };

    /**
     * what is a msg_ code; body rides along in obj.
     */
    private void sendInnerMessage(int what, String body) {
        Message message = new Message();
        message.what = what;
        message.obj = body;
        // Going through mHandler runs the toast on the thread that created the handler, the
        // activity's own thread, whichever thread invoked the callback.
        mHandler.sendMessage(message);
    }

    /**
     * Any result other than COM_OK counts as a failure.
     */
    private void respCmdUpdateTime(String body, int result) {
        Log.d(VolleyLog.TAG, ("respCmdUpdateTime" + body));
        if (result != Contants.COM_OK) {
            Log.d(VolleyLog.TAG, ("respCmdUpdateTimeError"));
            sendInnerMessage(msg_COMM_ERROR, body);
        }
        else {
            sendInnerMessage(msg_TIME_UPDATED, body);
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Network Request
    // ----------------------------------------------------------------------------------------------
    private void NetworkUpdateTime() {
        // When getBBWifi returns false, nothing is sent and no message is shown, although the new
        // time has already been saved locally.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            // callback definition
            APIUtil.CallBackEvent myCB = new APIUtil.CallBackEvent() {
                @Override
                public void cbMethod(String body, int returnValue) {
                    // callback function
                    respCmdUpdateTime(body, returnValue);
                }
            };

            // Builds a comma-separated command: CMD_BBOX_SETTING,SET_TIME: followed by the
            // yyyy/MM/dd-HH/mm/ss string that update_system_time stored just before.
            String requestMsg = "CMD_BBOX_SETTING" + "," + "SET_TIME:" + mSetupVO.getBBoxTime();
            mApiUtil.getTCPRequest(requestMsg,myCB);
        }
    }


    private void update_system_time() {
        String BBTime;
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd-HH/mm/ss");
        System.out.println("cms : " + dateformat.format(mCalendar.getTime()));
        // Saves before sending, so the stored setting holds the new time even if the network step
        // is skipped or fails.
        BBTime = dateformat.format(mCalendar.getTime());
        mSetupVO.setBBoxTime(BBTime);
        String setstr = Setting.setSettingList(mSetupVO);
        pref.setSETTINGVALUE(setstr);

        // TCP Request
        NetworkUpdateTime();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // Calendar.add carries into larger fields, so 59 seconds plus one rolls the minute
            // over. Month changes clamp the day to the new month's length, so the 31st plus one
            // month becomes the last day of a 30-day month.
            case R.id.year_plus:
                mCalendar.add(Calendar.YEAR, 1);
                break;
            case R.id.year_minus:
                mCalendar.add(Calendar.YEAR, -1);
                break;

            case R.id.month_plus:
                mCalendar.add(Calendar.MONTH, 1);
                break;
            case R.id.month_minus:
                mCalendar.add(Calendar.MONTH, -1);
                break;

            case R.id.day_plus:
                mCalendar.add(Calendar.DATE, 1);
                break;
            case R.id.day_minus:
                mCalendar.add(Calendar.DATE, -1);
                break;

            case R.id.hour_plus:
                // With add, HOUR moves the time by one hour just as HOUR_OF_DAY would, so 23 plus
                // one becomes 0 on the next day.
                mCalendar.add(Calendar.HOUR, 1);
                break;
            case R.id.hour_minus:
                mCalendar.add(Calendar.HOUR, -1);
                break;

            case R.id.min_plus:
                mCalendar.add(Calendar.MINUTE, 1);
                break;
            case R.id.min_minus:
                mCalendar.add(Calendar.MINUTE, -1);
                break;

            case R.id.second_plus:
                mCalendar.add(Calendar.SECOND, 1);
                break;
            case R.id.second_minus:
                mCalendar.add(Calendar.SECOND, -1);
                break;

            case R.id.setting_time_set:
                // Copies the phone clock into mCalendar field by field. Milliseconds keep their
                // old value, which the second-precision format never shows.
                Calendar system_time = Calendar.getInstance();
                Date date = new Date(System.currentTimeMillis());
                system_time.setTime(date);

                mCalendar.set(system_time.get(Calendar.YEAR),
                        system_time.get(Calendar.MONTH),
                        system_time.get(Calendar.DATE),
                        system_time.get(Calendar.HOUR_OF_DAY),
                        system_time.get(Calendar.MINUTE),
                        system_time.get(Calendar.SECOND));
                time_sync = true;
                break;
        }


        // Labels are redrawn after every click before the sync decision, so a synced time appears
        // on screen immediately.
        setView();
        if (time_sync == true) {
            update_system_time();
            time_sync = false;
        } else {
            // A plain edit only marks the settings as changed; onPause writes it out later, and
            // nothing is sent to the device here.
            pref.setSETTINGCHANG(true);
            pref.setSETTINGCHANG_TIME(true);
        }

    }

}
