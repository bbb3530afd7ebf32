/*
 * Second information screen with two buttons: one opens the system Wi-Fi settings and leaves this
 * screen open, the other closes it, and the "link" extra decides whether closing also opens
 * LinkActivity.
 */
package kr.e777.UB500DVR.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kr.e777.UB500DVR.R;

public class Information2Activity extends BaseActivity{

	private String link;
	
	private Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info2);
		
		activitylist.add(this);
		findViewById(R.id.dialog_infomation2_setting).setOnClickListener(this);
		findViewById(R.id.dialog_infomation2_ok).setOnClickListener(this);
		
		link = getIntent().getStringExtra("link");
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dialog_infomation2_setting:
			intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;
		case R.id.dialog_infomation2_ok:
			// Without a "link" extra the screen opens LinkActivity before finishing; with one it
			// only finishes, going back to the previous screen.
			if(link == null){
				intent = new Intent(Information2Activity.this,
						LinkActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	} 
}
