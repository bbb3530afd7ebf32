/*
 * Shows firmware download progress with a size label and a cancel button; cancel passes true to
 * setCancel and dismisses. The total size goes through readableFileSize into a format string from
 * resources, and setMax and setProgress drive the bar directly; all three need onCreate to have
 * run first.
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
 * 펌웨어 업데이트 다운로드 중 Dialog
 */
public class DialogFrimwareDownload extends BaseDialog implements View.OnClickListener {
	private int max;
	private TextView download_capacity;
	private ProgressBar download_progress;

	public DialogFrimwareDownload(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_frimware_download);
		
		download_capacity = (TextView) findViewById(R.id.download_capacity);
		download_progress = (ProgressBar) findViewById(R.id.download_progress);
		
		findViewById(R.id.down_cancel).setOnClickListener(this);
	}
	
	public void setCapacity(long size) {
		download_capacity.setText(String.format(mCtx.getString(R.string.frimwaredown_down_popup_capacity), readableFileSize(size)));
	}
	
	public void setMax(int max) {
		download_progress.setMax(max);
		this.max = max;
	}
	
	public void setProgress(int progress) {
		download_progress.setProgress(progress);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.down_cancel:
			setCancel(true);
			dismiss();
			break;
		}
	}
	
	private  String readableFileSize(long size) {
		// Zero or negative sizes print as "0" with no unit, which also keeps Math.log10 away from
		// non-positive input.
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		// The pattern keeps at most one decimal and groups thousands: 3,000,000 bytes is group 2,
		// and 3000000/1048576 ≈ 2.86 is shown as "2.9 MB".
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
}
