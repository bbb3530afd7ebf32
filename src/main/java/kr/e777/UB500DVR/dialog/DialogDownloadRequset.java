/*
 * Asks whether to download a firmware update, showing the new and the current version, each
 * inserted into a format string from resources. Submit passes true to setCancel and close passes
 * false before dismissing, so the flag tells which button was chosen.
 */
package kr.e777.UB500DVR.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.e777.UB500DVR.R;

/**
 * FW업데이트 다운로드 요구 Popup
 */
public class DialogDownloadRequset extends BaseDialog implements View.OnClickListener {
	private String new_ver, now_ver;
	private TextView dialog_custom_new_ver, dialog_custom_now_ver;

	public DialogDownloadRequset(Context context, String new_ver, String now_ver) {
		super(context);
		this.new_ver = new_ver;
		this.now_ver = now_ver;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_download_request);
		dialog_custom_new_ver = (TextView) findViewById(R.id.dialog_custom_new_ver);
		dialog_custom_now_ver = (TextView) findViewById(R.id.dialog_custom_now_ver);
		
		// Each version string fills the placeholder in its own format resource; mCtx from the base
		// class supplies the resources.
		dialog_custom_new_ver.setText(String.format(mCtx.getString(R.string.frimwaredown_down_request_popup_ver1), new_ver));
		dialog_custom_now_ver.setText(String.format(mCtx.getString(R.string.frimwaredown_down_request_popup_ver2), now_ver));
		
		findViewById(R.id.dialog_custom_submit).setOnClickListener(this);
		findViewById(R.id.dialog_custom_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any other view id is ignored and leaves the dialog open.
		switch(v.getId()){
		case R.id.dialog_custom_submit:
			setCancel(true);
			dismiss();
			break;
		case R.id.dialog_custom_close:
			setCancel(false);
			dismiss();
			break;
		}
	}
	
}
