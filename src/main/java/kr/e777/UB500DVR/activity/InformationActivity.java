/*
 * First information screen, where a move button opens Information2Activity, an OK button closes
 * it, and a checkbox shows and toggles the stored INFO preference.
 */
package kr.e777.UB500DVR.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import kr.e777.UB500DVR.R;

public class InformationActivity extends BaseActivity{

	private String link;
	private CheckBox dialog_infomation_unfollow;
	
	private Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info1);
		
		activitylist.add(InformationActivity.this);
		dialog_infomation_unfollow = (CheckBox)findViewById(R.id.dialog_infomation_unfollow);
		findViewById(R.id.dialog_infomation_move).setOnClickListener(this);
		findViewById(R.id.dialog_infomation_ok).setOnClickListener(this);
		dialog_infomation_unfollow.setOnClickListener(this);
		
		link = getIntent().getStringExtra("link");
		
		if(pref.isINFO()){
			dialog_infomation_unfollow.setChecked(true);
		}else{
			dialog_infomation_unfollow.setChecked(false);
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dialog_infomation_move:
			intent = new Intent(InformationActivity.this,
					Information2Activity.class);
			// Only the value "OK" is passed on. Any other non-null value is dropped, so
			// Information2Activity will then open LinkActivity on its OK button.
			if(link !=null && link.equals("OK")){
				intent.putExtra("link", link);
			}
			
			startActivity(intent);
			finish();
			break;
		case R.id.dialog_infomation_ok:
			// As in Information2Activity, a missing "link" extra means OK also opens LinkActivity.
			if(link == null){
				intent = new Intent(InformationActivity.this,
						LinkActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.dialog_infomation_unfollow:
			// The click has already flipped the box, so it is first reset to the stored preference
			// and then flipped from that. Box and preference stay equal: a stored false becomes
			// true and checked, a stored true becomes false and unchecked.
			if (pref.isINFO()) {
				dialog_infomation_unfollow.setChecked(true);
			} else {
				dialog_infomation_unfollow.setChecked(false);
			}
			if(!dialog_infomation_unfollow.isChecked()){
				pref.setINFO(true);
				dialog_infomation_unfollow.setChecked(true);
			}else{
				pref.setINFO(false);
				dialog_infomation_unfollow.setChecked(false);
			}
			break;
		default:
			break;
		}
	} 
}
