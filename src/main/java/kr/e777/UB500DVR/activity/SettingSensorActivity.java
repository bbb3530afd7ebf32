/*
 * Edits three sensitivity levels of the recorder, kept as integers parsed from the saved SetupVO.
 * The driving and motion values cycle through fixed ranges with left and right buttons. The
 * parking buttons are disabled, so that value is only shown. setView maps each number to its
 * label, and onStop writes all three values back into the settings string in preferences.
 */
package kr.e777.UB500DVR.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingSensorActivity extends BaseActivity {

    // 운전자보정, 주차감도, 모션센서
    private TextView setting_sensor_drv_sensorsen_text, setting_sensor_prk_sensorsen_text, setting_sensor_motionsensorsen_text, setting_sensor_rearmotionsensorsen_text;
    private ImageView setting_sensor_laptimesensorsen;
    /**
     * drv_sensorsen cycles 0 to 5 and motionsensorsen 1 to 3. prk_sensorsen has labels for 0 to 6
     * but is not changed on this screen.
     */
    private int drv_sensorsen, prk_sensorsen, motionsensorsen;


    private SetupVO mSetupVO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_setting_sensor);
        activitylist.add(this);


        // 운전자보정
        setting_sensor_drv_sensorsen_text = findViewById(R.id.setting_sensor_drv_sensorsen_text);
        // 주차감도
        setting_sensor_prk_sensorsen_text = findViewById(R.id.setting_sensor_prk_sensorsen_text);
        // 모션센서
        setting_sensor_motionsensorsen_text = findViewById(R.id.setting_sensor_motionsensorsen_text);

        // 운전자보정
        findViewById(R.id.setting_sensor_drv_sensorsen_left).setOnClickListener(this);
        findViewById(R.id.setting_sensor_drv_sensorsen_right).setOnClickListener(this);
        // 주차감도
        findViewById(R.id.setting_sensor_prk_sensorsen_left).setOnClickListener(this);
        findViewById(R.id.setting_sensor_prk_sensorsen_right).setOnClickListener(this);
        // 모션센서
        findViewById(R.id.setting_sensor_motionsensorsen_left).setOnClickListener(this);
        findViewById(R.id.setting_sensor_motionsensorsen_right).setOnClickListener(this);

        mSetupVO = Setting.getSettingValue(pref.getSETTINGVALUE());

        // Disabled right after getting listeners, so the parking value cannot be changed here;
        // onStop still writes it back unchanged.
        findViewById(R.id.setting_sensor_prk_sensorsen_left).setEnabled(false);
        findViewById(R.id.setting_sensor_prk_sensorsen_right).setEnabled(false);

        setInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        // Runs on every onStop whether or not anything changed, so leaving the screen always
        // rewrites the whole settings string.
        super.onStop();

        // 운전자보정
        mSetupVO.setDrvSensorSen(String.valueOf(drv_sensorsen));
        // 주차감도
        mSetupVO.setPrkSensorSen(String.valueOf(prk_sensorsen));
        // 모션센서
        mSetupVO.setMotionSen(String.valueOf(motionsensorsen));

        String setstr = Setting.setSettingList(mSetupVO);
        pref.setSETTINGVALUE(setstr);

    }

    /**
     * Integer.parseInt throws NumberFormatException if any stored value is not a decimal integer,
     * so all three strings must hold plain numbers.
     */
    private void setInit() {
        // 운전자보정
        drv_sensorsen = Integer.parseInt(mSetupVO.getDrvSensorSen());
        // 주차감도
        prk_sensorsen = Integer.parseInt(mSetupVO.getPrkSensorSen());
        // 모션센서
        motionsensorsen = Integer.parseInt(mSetupVO.getMotionSen());

        setView();
    }

    /**
     * A value outside the listed cases leaves its label showing whatever it held before, such as
     * the layout's default text.
     */
    private void setView() {
        // 운전자보정
        if (drv_sensorsen == 0) {
            setting_sensor_drv_sensorsen_text.setText("0");
        } else if (drv_sensorsen == 1) {
            setting_sensor_drv_sensorsen_text.setText("1");
        } else if (drv_sensorsen == 2) {
            setting_sensor_drv_sensorsen_text.setText("2");
        } else if (drv_sensorsen == 3) {
            setting_sensor_drv_sensorsen_text.setText("3");
        } else if (drv_sensorsen == 4) {
            setting_sensor_drv_sensorsen_text.setText("4");
        } else if (drv_sensorsen == 5) {
            setting_sensor_drv_sensorsen_text.setText("5");
        }

        // 주차감도
        if (prk_sensorsen == 0) {
            setting_sensor_prk_sensorsen_text.setText("0");
        } else if (prk_sensorsen == 1) {
            setting_sensor_prk_sensorsen_text.setText("1");
        } else if (prk_sensorsen == 2) {
            setting_sensor_prk_sensorsen_text.setText("2");
        } else if (prk_sensorsen == 3) {
            setting_sensor_prk_sensorsen_text.setText("3");
        } else if (prk_sensorsen == 4) {
            setting_sensor_prk_sensorsen_text.setText("4");
        } else if (prk_sensorsen == 5) {
            setting_sensor_prk_sensorsen_text.setText("5");
        } else if (prk_sensorsen == 6) {
            // Value 6 is the only one shown with a word label instead of a digit.
            setting_sensor_prk_sensorsen_text.setText(getString(R.string.setting_sensorsen_park));
        }

        // 모션센서
        if (motionsensorsen == 1) {
            setting_sensor_motionsensorsen_text.setText("1");
        } else if (motionsensorsen == 2) {
            setting_sensor_motionsensorsen_text.setText("2");
        } else if (motionsensorsen == 3) {
            setting_sensor_motionsensorsen_text.setText("3");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // 운전자보정
            case R.id.setting_sensor_drv_sensorsen_left: {
                // Both directions wrap: 0 moved left becomes 5, and 5 moved right becomes 0.
                drv_sensorsen = (drv_sensorsen > 0) ? drv_sensorsen - 1 : 5;
                break;
            }
            case R.id.setting_sensor_drv_sensorsen_right: {
                drv_sensorsen = (drv_sensorsen < 5) ? drv_sensorsen + 1 : 0;
                break;
            }

            // 모션센서
            case R.id.setting_sensor_motionsensorsen_left: {
                // This range starts at 1, so 1 moved left becomes 3, and 3 moved right becomes 1.
                motionsensorsen = (motionsensorsen > 1) ? motionsensorsen - 1 : 3;
                break;
            }
            case R.id.setting_sensor_motionsensorsen_right: {
                motionsensorsen = (motionsensorsen < 3) ? motionsensorsen + 1 : 1;
                break;
            }

        }

        // Runs after every click that reaches here, whether or not a case matched, so the change
        // flag is raised on each such click.
        setView();
        pref.setSETTINGCHANG(true);
    }
}
