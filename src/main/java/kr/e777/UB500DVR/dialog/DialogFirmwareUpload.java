/*
 * Shows firmware upload progress: a progress bar, a label with the total size in readable units,
 * and a cancel button that passes true to setCancel and dismisses. setCapacity, setMax and
 * setProgress update the views found in onCreate, so they only work after it has run.
 */
package kr.e777.UB500DVR.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import kr.e777.UB500DVR.R;

/**
 * 펌웨어 업데이트
 */
public class DialogFirmwareUpload extends BaseDialog implements View.OnClickListener {
	private int max;
	private TextView upload_capacity;
	private ProgressBar upload_progress;

	public DialogFirmwareUpload(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_firmware_upload);
		
		upload_capacity = (TextView) findViewById(R.id.upload_capacity);
		upload_progress = (ProgressBar) findViewById(R.id.upload_progress);
		
		findViewById(R.id.up_cancel).setOnClickListener(this);
	}
	
	public void setCapacity(long size) {
		upload_capacity.setText(String.format(mCtx.getString(R.string.firmwareup_up_popup_capacity), writableFileSize(size)));
	}
	
	public void setMax(int max) {
		upload_progress.setMax(max);
		this.max = max;
	}
	
	public void setProgress(int progress) {
		upload_progress.setProgress(progress);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.up_cancel:
			setCancel(true);
			dismiss();
			break;
		}
	}
	
	private  String writableFileSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// Counts how many times 1024 fits by logarithm: 1536 bytes gives log10(1536)/log10(1024) ≈
		// 1.06, truncated to 1, so the text is 1536/1024 = "1.5 kB"; 500 bytes gives group 0 and
		// "500 B".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
}
