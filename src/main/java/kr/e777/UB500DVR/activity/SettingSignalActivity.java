/*
 * Shows and toggles two on/off driving alerts stored in SetupVO as the strings 0 or 1. setInit
 * parses them and setView picks the on or off icon for each. onClick flips a value and flags a
 * change, and onStop writes both back into the settings string in preferences.
 */
package kr.e777.UB500DVR.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingSignalActivity extends BaseActivity {

   



    private SetupVO mSetupVO;
    // 차선이탈, 출발알림

    private ImageView setting_signal_lanedeparture, setting_signal_cardepart;
    /**
     * Each holds 0 for off or 1 for on; setView leaves the icon unchanged for any other value.
     */
    private int cardepart, lanedeparture;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_setting_signal);
        activitylist.add(this);
        // 차선이탈,출발알림
        setting_signal_lanedeparture = findViewById(R.id.setting_signal_lanedeparture);
        setting_signal_cardepart = findViewById(R.id.setting_signal_cardepart);
        // 차선이탈, 출발알림
        setting_signal_lanedeparture.setOnClickListener(this);
        setting_signal_cardepart.setOnClickListener(this);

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

             // 차선이탈
        mSetupVO.setLDWSEn(String.valueOf(lanedeparture));
        // 출발알림
        mSetupVO.setStopAndGoEn(String.valueOf(cardepart));

        // Both values are written on every onStop, even if nothing was tapped.
        String setstr = Setting.setSettingList(mSetupVO);
        pref.setSETTINGVALUE(setstr);

    }

    private void setInit() {
        
        // 차선이탈
        lanedeparture = Integer.parseInt(mSetupVO.getLDWSEn());
        // 출발알림
        cardepart = Integer.parseInt(mSetupVO.getStopAndGoEn());


        setView();
    }

    private void setView() {
        

        // 차선이탈센서
        if (lanedeparture == 0) {
            setting_signal_lanedeparture.setBackgroundResource(R.drawable.icon_off);
        } else if (lanedeparture == 1) {
            setting_signal_lanedeparture.setBackgroundResource(R.drawable.icon_on);
        }
        // 출발알림센서
        if (cardepart == 0) {
            setting_signal_cardepart.setBackgroundResource(R.drawable.icon_off);
        } else if (cardepart == 1) {
            setting_signal_cardepart.setBackgroundResource(R.drawable.icon_on);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // In both cases a tap flips the value between 0 and 1 and flags a change.
        switch (v.getId()) {
            // 차선이탈센서
            case R.id.setting_signal_lanedeparture: {
                // Pre-increment then wrap: 0 becomes 1, and 1 becomes 2, which is reset to 0. A
                // stored value above 1 also resets to 0 on the first tap.
                if (++lanedeparture > 1)
                    lanedeparture = 0;
                break;
            }
            // 출발알림센서
            case R.id.setting_signal_cardepart: {
                if (++cardepart > 1)
                    cardepart = 0;
                break;
            }

        }

        setView();
        pref.setSETTINGCHANG(true);
    }
}
