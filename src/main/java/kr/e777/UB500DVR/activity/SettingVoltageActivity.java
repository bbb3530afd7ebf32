/*
 * Shows and edits five parking and recording settings: record type, voltage limit, park record
 * time, the parking-mode switch and the time-lapse switch. onCreate binds the views and reads a
 * SetupVO from the stored preference string with Setting.getSettingValue. setInit then parses the
 * five fields into int fields, and setView draws them. Each click steps one value, redraws through
 * setView and sets the changed flag. onStop writes all five values back into the same SetupVO and
 * stores it again as one string, so no edit is saved until the screen stops.
 */
package kr.e777.UB500DVR.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingVoltageActivity extends BaseActivity {
    /**
     * Parsed setup record. Only the five fields edited here are overwritten in onStop, and
     * whatever else it holds is written back with it.
     */
    private SetupVO mSetupVO;

    private ImageView setting_voltage_timelapsemode, setting_voltage_parkingmode;
    private TextView setting_voltage_parkrectype_text, setting_voltage_voltagelimit_text, setting_voltage_parkrectime_text;

    /**
     * Ranges the click code cycles through: parkrectype 1 to 3, voltagelimit 1 to 4, and 0 or 1
     * for the two switches. A value outside its range matches no branch in setView or onClick, so
     * it is neither drawn nor changed.
     */
    private int parkrectype = 0, timelapsemode = 0, parkingmode = 0, voltagelimit = 0;

    /**
     * Cycles through 0 to 4, so unlike the other stepped values, 0 is a valid choice here.
     */
    private int parkrectime = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_setting_voltage);
        activitylist.add(this);

        setting_voltage_timelapsemode = (ImageView) findViewById(R.id.setting_voltage_timelapsemode);
        setting_voltage_parkingmode = (ImageView) findViewById(R.id.setting_voltage_parkingmode);
        setting_voltage_voltagelimit_text = (TextView) findViewById(R.id.setting_voltage_voltagelimit_text);
        setting_voltage_parkrectime_text = (TextView) findViewById(R.id.setting_voltage_parkrectime_text);
        setting_voltage_parkrectype_text = (TextView) findViewById(R.id.setting_voltage_parkrectype_text);

        // Both switch icons and the six arrow buttons send their clicks to onClick, which tells
        // them apart by view id.
        setting_voltage_parkingmode.setOnClickListener(this);
        setting_voltage_timelapsemode.setOnClickListener(this);

        findViewById(R.id.setting_voltage_parkrectype_left).setOnClickListener(this);
        findViewById(R.id.setting_voltage_parkrectype_right).setOnClickListener(this);
        findViewById(R.id.setting_voltage_voltagelimit_left).setOnClickListener(this);
        findViewById(R.id.setting_voltage_voltagelimit_right).setOnClickListener(this);
        findViewById(R.id.setting_voltage_parkrectime_left).setOnClickListener(this);
        findViewById(R.id.setting_voltage_parkrectime_right).setOnClickListener(this);

        // This must run before setInit, which reads every field from mSetupVO.
        mSetupVO = Setting.getSettingValue(pref.getSETTINGVALUE());

        setInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop runs every time the screen goes out of view, not only when it finishes, so the
        // values are stored again even if nothing was changed.
        mSetupVO.setVoltageLimit(String.valueOf(voltagelimit));
        mSetupVO.setParkRecordTime(String.valueOf(parkrectime));
        mSetupVO.setParkRecordEn(String.valueOf(parkingmode));
        mSetupVO.setParkRecordType(String.valueOf(parkrectype));
        mSetupVO.setTimeLapseRecEn(String.valueOf(timelapsemode));

        // The whole record is turned back into one string and replaces the stored preference
        // value.
        String settinglist = Setting.setSettingList(mSetupVO);
        pref.setSETTINGVALUE(settinglist);
    }

    private void setInit() {

        // Integer.parseInt throws NumberFormatException if a stored field is null or not a decimal
        // integer, and that would stop onCreate.
        parkrectype = Integer.parseInt(mSetupVO.getParkRecordType());
        voltagelimit = Integer.parseInt(mSetupVO.getVoltageLimit());
        parkrectime = Integer.parseInt(mSetupVO.getParkRecordTime());
        parkingmode = Integer.parseInt(mSetupVO.getParkRecordEn());
        timelapsemode = Integer.parseInt(mSetupVO.getTimeLapseRecEn());

        setView();
    }

    private void setView() {
        // Each setting picks its label by exact value. For any other value the view keeps the text
        // or background it already had.
        if (parkrectype == 1) {
            setting_voltage_parkrectype_text.setText(getString(R.string.setting_parkrectype1));
        } else if (parkrectype == 2) {
            setting_voltage_parkrectype_text.setText(getString(R.string.setting_parkrectype2));
        } else if (parkrectype == 3) {
            setting_voltage_parkrectype_text.setText(getString(R.string.setting_parkrectype3));
        }
        if (voltagelimit == 1) {
            setting_voltage_voltagelimit_text.setText(getString(R.string.setting_voltage1));
        } else if (voltagelimit == 2) {
            setting_voltage_voltagelimit_text.setText(getString(R.string.setting_voltage2));
        } else if (voltagelimit == 3) {
            setting_voltage_voltagelimit_text.setText(getString(R.string.setting_voltage3));
        } else if (voltagelimit == 4) {
            setting_voltage_voltagelimit_text.setText(getString(R.string.setting_voltage4));
        }
        if (parkrectime == 0) {
            setting_voltage_parkrectime_text.setText(getString(R.string.setting_parkrectime0));
        } else if (parkrectime == 1) {
            setting_voltage_parkrectime_text.setText(getString(R.string.setting_parkrectime1));
        } else if (parkrectime == 2) {
            setting_voltage_parkrectime_text.setText(getString(R.string.setting_parkrectime2));
        } else if (parkrectime == 3) {
            setting_voltage_parkrectime_text.setText(getString(R.string.setting_parkrectime3));
        } else if (parkrectime == 4) {
            setting_voltage_parkrectime_text.setText(getString(R.string.setting_parkrectime4));
        }

        // The switches are drawn only as a background image: icon_off for 0 and icon_on for 1.
        if (parkingmode == 0) {
            setting_voltage_parkingmode.setBackgroundResource(R.drawable.icon_off);
        } else if (parkingmode == 1) {
            setting_voltage_parkingmode.setBackgroundResource(R.drawable.icon_on);
        }
        if (timelapsemode == 0) {
            setting_voltage_timelapsemode.setBackgroundResource(R.drawable.icon_off);
        } else if (timelapsemode == 1) {
            setting_voltage_timelapsemode.setBackgroundResource(R.drawable.icon_on);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.setting_voltage_parkrectype_left:
                // The left arrow steps back and wraps around, so 2 goes to 1 and 1 goes to 3.
                if (parkrectype == 1) parkrectype = 3;
                else if (parkrectype == 2) parkrectype = 1;
                else if (parkrectype == 3) parkrectype = 2;
                break;
            case R.id.setting_voltage_parkrectype_right:
                // The right arrow steps forward and wraps around, so 3 goes to 1.
                if (parkrectype == 1) parkrectype = 2;
                else if (parkrectype == 2) parkrectype = 3;
                else if (parkrectype == 3) parkrectype = 1;
                break;
            case R.id.setting_voltage_parkrectime_left:
                // Same idea over five values: left from 0 wraps to 4, and right from 4 wraps to 0.
                if (parkrectime == 0) parkrectime = 4;
                else if (parkrectime == 1) parkrectime = 0;
                else if (parkrectime == 2) parkrectime = 1;
                else if (parkrectime == 3) parkrectime = 2;
                else if (parkrectime == 4) parkrectime = 3;
                break;
            case R.id.setting_voltage_parkrectime_right:
                if (parkrectime == 0) parkrectime = 1;
                else if (parkrectime == 1) parkrectime = 2;
                else if (parkrectime == 2) parkrectime = 3;
                else if (parkrectime == 3) parkrectime = 4;
                else if (parkrectime == 4) parkrectime = 0;
                break;
            case R.id.setting_voltage_voltagelimit_left:
                // Left from 1 wraps to 4, and right from 4 wraps to 1.
                if (voltagelimit == 1) voltagelimit = 4;
                else if (voltagelimit == 2) voltagelimit = 1;
                else if (voltagelimit == 3) voltagelimit = 2;
                else if (voltagelimit == 4) voltagelimit = 3;
                break;
            case R.id.setting_voltage_voltagelimit_right:
                if (voltagelimit == 1) voltagelimit = 2;
                else if (voltagelimit == 2) voltagelimit = 3;
                else if (voltagelimit == 3) voltagelimit = 4;
                else if (voltagelimit == 4) voltagelimit = 1;
                break;

            case R.id.setting_voltage_timelapsemode:
                // Toggles 0 to 1, and 1 to 2, which is then reset to 0.
                timelapsemode++;
                if (timelapsemode > 1) {
                    timelapsemode = 0;
                }
                break;
            case R.id.setting_voltage_parkingmode:
                parkingmode++;
                if (parkingmode > 1) {
                    parkingmode = 0;
                }
                break;
        }
        // These two calls run after every click that reaches this method, so the changed flag is
        // set even when the view id matched no case.
        setView();
        pref.setSETTINGCHANG(true);
    }

}
