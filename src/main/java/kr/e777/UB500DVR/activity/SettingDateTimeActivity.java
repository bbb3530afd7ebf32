/*
 * Shows the recorder's saved date-time string and time-zone choice, opens the clock editor, and
 * lets the user pick a zone from the R.array.Time list. Settings are reloaded from preferences in
 * every onResume. Because the clock editor's onPause completes before this screen resumes, its
 * saved edits appear on return. The chosen zone index is written back in onPause.
 */
package kr.e777.UB500DVR.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogList;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingDateTimeActivity extends BaseActivity {

    private TextView setting_date_text, setting_time_text;
    private DialogList mDialogList;

    private SetupVO mSetupVO;
    /**
     * Index into R.array.Time, parsed from the stored TimeZone string and stored back in decimal
     * form. It must be a valid index for setView.
     */
    private int timeregion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_setting_date_time);
        activitylist.add(this);

        findViewById(R.id.setting_date_area).setOnClickListener(this);
        findViewById(R.id.setting_time_area).setOnClickListener(this);

        setting_date_text = findViewById(R.id.setting_date_text);
        setting_time_text = findViewById(R.id.setting_time_text);

    }

    @Override
    protected void onResume() {
        super.onResume();

        System.out.println("cms : onResume");
        mSetupVO = Setting.getSettingValue(pref.getSETTINGVALUE());
        setInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs before the clock editor is created, so the editor loads settings that already hold
        // the current zone choice.
        mSetupVO.setTimeZone(String.valueOf(timeregion));
        String setstr = Setting.setSettingList(mSetupVO);
        pref.setSETTINGVALUE(setstr);
    }

    private void setInit() {

        String time_str = mSetupVO.getBBoxTime();
        setting_date_text.setText(time_str);
        timeregion = Integer.parseInt(mSetupVO.getTimeZone());

        setView();
    }

    private void setView() {

        String strTime[] = getResources().getStringArray(R.array.Time);
        // timeregion is used directly as the array index, so a stored value of 0 shows the first
        // entry of R.array.Time.
        setting_time_text.setText(strTime[timeregion]);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.setting_date_area:
                Intent mIntent = new Intent(mCtx, SettingDateCurrentActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(mIntent);
                break;

            case R.id.setting_time_area:
                String strTime[] = getResources().getStringArray(R.array.Time);
                mDialogList = new DialogList(mCtx, getString(R.string.setting_timeregion), strTime);
                mDialogList.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The selection is applied only when isCancel() returns true; any other
                        // dismissal leaves timeregion and the change flags untouched.
                        if (mDialogList.isCancel()) {
                            timeregion = mDialogList.getPosition();
                            setView();

                            pref.setSETTINGCHANG_TIMEREGION(true);
                            pref.setSETTINGCHANG(true);
                        }
                    }
                });
                mDialogList.show();
                break;

            default:
                break;
        }
    }


}
