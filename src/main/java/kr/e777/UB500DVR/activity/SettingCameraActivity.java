/*
 * Edits four camera options: drive and park video bitrate and frame rate, each held as an option
 * number. onCreate loads the SetupVO from the JSON in pref SETTINGVALUE, setInit parses the four
 * strings to ints, and setView maps each one to a label string. Left and right arrows step a value
 * with wraparound, redraw it and set SETTINGCHANG, so SettingActivity asks before leaving. onStop
 * writes the four numbers back into the SetupVO and stores it as SETTINGVALUE again, and that
 * stored value is what SettingActivity later sends.
 */
package kr.e777.UB500DVR.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingCameraActivity extends BaseActivity {
	// option indexes, each cycling through 1..3
	private int drv_videobitrate;
	private int prk_videobitrate;
	private int drv_videofps;
	private int prk_videofps;
	
	/**
	 * Kept for onStop, so that every field this screen does not edit is written back as loaded.
	 */
	private SetupVO mSetupVO;
	
	private TextView setting_camera_drv_videobitrate_text;
	private TextView setting_camera_prk_videobitrate_text;
	private TextView setting_camera_drv_videofps_text;
	private TextView setting_camera_prk_videofps_text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.activity_setting_camera);
		
		activitylist.add(this);
		
		setting_camera_drv_videobitrate_text = (TextView)findViewById(R.id.setting_camera_drv_videobitrate_text);
		setting_camera_prk_videobitrate_text = (TextView)findViewById(R.id.setting_camera_prk_videobitrate_text);
		setting_camera_drv_videofps_text = (TextView)findViewById(R.id.setting_camera_drv_videofps_text);
		setting_camera_prk_videofps_text = (TextView)findViewById(R.id.setting_camera_prk_videofps_text);
		
		findViewById(R.id.setting_camera_drv_videobitrate_left).setOnClickListener(this);
		findViewById(R.id.setting_camera_drv_videobitrate_right).setOnClickListener(this);
		findViewById(R.id.setting_camera_prk_videobitrate_left).setOnClickListener(this);
		findViewById(R.id.setting_camera_prk_videobitrate_right).setOnClickListener(this);
		
		findViewById(R.id.setting_camera_drv_videofps_left).setOnClickListener(this);
		findViewById(R.id.setting_camera_drv_videofps_right).setOnClickListener(this);
		findViewById(R.id.setting_camera_prk_videofps_left).setOnClickListener(this);
		findViewById(R.id.setting_camera_prk_videofps_right).setOnClickListener(this);
		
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
		
		// Runs on every stop, whether or not anything was clicked. A value outside 1..3 is stored
		// back as its own number.
		mSetupVO.setDrvVideoBitrate(String.valueOf(drv_videobitrate));
		mSetupVO.setPrkVideoBitrate(String.valueOf(prk_videobitrate));
		mSetupVO.setDrvVideoFps(String.valueOf(drv_videofps));
		mSetupVO.setPrkVideoFps(String.valueOf(prk_videofps));

		String str = Setting.setSettingList(mSetupVO);
		
		pref.setSETTINGVALUE(str);
	}
	
	private void setInit() {
		// Each stored value must be a decimal integer string; anything else makes Integer.parseInt
		// throw NumberFormatException.
		drv_videobitrate = Integer.parseInt(mSetupVO.getDrvVideoBitrate());
		prk_videobitrate = Integer.parseInt(mSetupVO.getPrkVideoBitrate());
		drv_videofps = Integer.parseInt(mSetupVO.getDrvVideoFps());
		prk_videofps = Integer.parseInt(mSetupVO.getPrkVideoFps());
		
		setView();
	}
	
	/**
	 * A value outside 1..3 matches no branch and leaves that TextView's text unchanged.
	 */
	private void setView() {
		if(drv_videobitrate == 1) {
			setting_camera_drv_videobitrate_text.setText(getString(R.string.setting_bitrate1));
		}
		else if(drv_videobitrate == 2) {
			setting_camera_drv_videobitrate_text.setText(getString(R.string.setting_bitrate2));
		}
		else if(drv_videobitrate == 3) {
			setting_camera_drv_videobitrate_text.setText(getString(R.string.setting_bitrate3));
		}
		if(prk_videobitrate == 1) {
			setting_camera_prk_videobitrate_text.setText(getString(R.string.setting_bitrate1));
		}
		else if(prk_videobitrate == 2) {
			setting_camera_prk_videobitrate_text.setText(getString(R.string.setting_bitrate2));
		}
		else if(prk_videobitrate == 3) {
			setting_camera_prk_videobitrate_text.setText(getString(R.string.setting_bitrate3));
		}
		if(drv_videofps == 1) {
			setting_camera_drv_videofps_text.setText(getString(R.string.setting_fps1));
		}
		else if(drv_videofps == 2) {
			setting_camera_drv_videofps_text.setText(getString(R.string.setting_fps2));
		}
		else if(drv_videofps == 3) {
			setting_camera_drv_videofps_text.setText(getString(R.string.setting_fps3));
		}
		if(prk_videofps == 1) {
			setting_camera_prk_videofps_text.setText(getString(R.string.setting_fps1));
		}
		else if(prk_videofps == 2) {
			setting_camera_prk_videofps_text.setText(getString(R.string.setting_fps2));
		}
		else if(prk_videofps == 3) {
			setting_camera_prk_videofps_text.setText(getString(R.string.setting_fps3));
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
			case R.id.setting_camera_drv_videobitrate_left:
				// Left steps down and wraps from 1 to 3, and right steps up and wraps from 3 to 1.
				// An out-of-range value such as 5 goes to 1 on right (5 >= 3) but to 4 on left (5
				// > 1).
				drv_videobitrate = (drv_videobitrate > 1)? drv_videobitrate - 1 : 3;
				break;
			case R.id.setting_camera_drv_videobitrate_right:
				drv_videobitrate = (drv_videobitrate >= 3)? 1 : drv_videobitrate + 1;
				break;
			case R.id.setting_camera_prk_videobitrate_left:
				prk_videobitrate = (prk_videobitrate > 1)? prk_videobitrate - 1 : 3;
				break;
			case R.id.setting_camera_prk_videobitrate_right:
				prk_videobitrate = (prk_videobitrate >= 3)? 1 : prk_videobitrate + 1;
				break;
				
			case R.id.setting_camera_drv_videofps_left:
				drv_videofps = (drv_videofps > 1)? drv_videofps - 1 : 3;
				break;
			case R.id.setting_camera_drv_videofps_right:
				drv_videofps = (drv_videofps >= 3)? 1 : drv_videofps + 1;
				break;
			case R.id.setting_camera_prk_videofps_left:
				prk_videofps = (prk_videofps > 1)? prk_videofps - 1 : 3;
				break;
			case R.id.setting_camera_prk_videofps_right:
				prk_videofps = (prk_videofps >= 3)? 1 : prk_videofps + 1;
				break;
		}
		// Redrawing and marking a change happen after the switch, so every click that reaches here
		// sets SETTINGCHANG, even one that matches no case.
		setView();
		pref.setSETTINGCHANG(true);
	}
}
