/*
 * Lets the user edit three sound settings: a voice-guide on/off flag and speaker and microphone
 * levels from 0 to 3. onCreate decodes the stored settings string into a SetupVO, setInit parses
 * the three fields into ints, and setView shows them as an icon and level labels. Each click
 * changes one int in memory, redraws, and marks the settings as changed. Only onStop copies the
 * ints back into the SetupVO and stores the re-encoded string in preferences.
 */
package kr.e777.UB500DVR.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.util.Setting;
import kr.e777.UB500DVR.vo.SetupVO;

public class SettingSoundActivity extends BaseActivity {

	/**
	 * Working copies of the three settings; clicks change these, not mSetupVO, until onStop copies
	 * them back.
	 */
	private int audioguide;
	private int speakervolume;
	private int micvolume;
	private SetupVO mSetupVO;
	private ImageView setting_sound_audioguide;
	private TextView setting_sound_speakervolume_text;
	private TextView setting_sound_micvolume_text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContent(R.layout.activity_setting_sound);
        activitylist.add(this);
        setting_sound_audioguide=(ImageView)findViewById(R.id.setting_sound_audioguide);
        setting_sound_speakervolume_text=(TextView)findViewById(R.id.setting_sound_speakervolume_text);
        setting_sound_micvolume_text=(TextView)findViewById(R.id.setting_sound_micvolume_text);
        setting_sound_audioguide.setOnClickListener(this);
        findViewById(R.id.setting_sound_speakervolume_left).setOnClickListener(this);
        findViewById(R.id.setting_sound_speakervolume_right).setOnClickListener(this);
        findViewById(R.id.setting_sound_micvolume_left).setOnClickListener(this);
        findViewById(R.id.setting_sound_micvolume_right).setOnClickListener(this);

        mSetupVO=Setting.getSettingValue(pref.getSETTINGVALUE());

		setInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();

	    // Values go back as decimal strings, the form setInit parses, so the next onCreate reads
	    // back what this screen chose.
	    mSetupVO.setVoiceGuideEn(String.valueOf(audioguide));
	    mSetupVO.setSpkVolume(String.valueOf(speakervolume));
	    mSetupVO.setMicVolume(String.valueOf(micvolume));
 
	    String strSetting=Setting.setSettingList(mSetupVO);
	    pref.setSETTINGVALUE(strSetting);
	}

	private void setInit()
	{
		// Integer.parseInt throws NumberFormatException if a stored field is not a decimal
		// integer.
		audioguide=Integer.parseInt(mSetupVO.getVoiceGuideEn());
		speakervolume=Integer.parseInt(mSetupVO.getSpkVolume());
		micvolume=Integer.parseInt(mSetupVO.getMicVolume());
		setView();
	}
	
	private void setView()
	{
		// A value outside the handled cases matches no branch and leaves the icon or text as it
		// was.
		if(audioguide == 0)
			setting_sound_audioguide.setBackgroundResource(R.drawable.icon_off);
		else if(audioguide  == 1)
			setting_sound_audioguide.setBackgroundResource(R.drawable.icon_on);
		
		if(speakervolume == 0)
			setting_sound_speakervolume_text.setText(getString(R.string.setting_none));
		else if(speakervolume == 1)
			setting_sound_speakervolume_text.setText(getString(R.string.setting_low));
		else if(speakervolume == 2)
			setting_sound_speakervolume_text.setText(getString(R.string.setting_mid));
		else if(speakervolume == 3)
			setting_sound_speakervolume_text.setText(getString(R.string.setting_high));

		if(micvolume == 0)
			setting_sound_micvolume_text.setText(getString(R.string.setting_none));
		else if(micvolume == 1)
			setting_sound_micvolume_text.setText(getString(R.string.setting_low));
		else if(micvolume == 2)
			setting_sound_micvolume_text.setText(getString(R.string.setting_mid));
		else if(micvolume == 3)
			setting_sound_micvolume_text.setText(getString(R.string.setting_high));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.setting_sound_audioguide:
				// Pre-increment then reset makes a 0/1 toggle: 0 becomes 1, and 1 becomes 2, which
				// is reset to 0.
				if(++audioguide>1)
					audioguide=0;
				break;
			case R.id.setting_sound_speakervolume_left:
				// Left steps down and right steps up, with wrap-around: speaker 0 pressed left
				// becomes 3, and speaker 3 pressed right becomes 0.
				speakervolume = (speakervolume>0) ? speakervolume-1 : 3;
				break;
			case R.id.setting_sound_speakervolume_right:
				speakervolume = (speakervolume<3) ? speakervolume+1 : 0;
				break;
			case R.id.setting_sound_micvolume_left:
				micvolume = (micvolume>0) ? micvolume-1 : 3;
				break;
			case R.id.setting_sound_micvolume_right:
				micvolume = (micvolume<3) ? micvolume+1 : 0;
				break;
		}
		setView();
		// Set after every click, whichever view was clicked.
		pref.setSETTINGCHANG(true);
	}

}
