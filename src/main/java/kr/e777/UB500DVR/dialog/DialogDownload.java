/*
 * Shows a titled progress bar with a percentage label for a download, plus a cancel button that
 * passes true to setCancel and dismisses. Callers set the maximum with setMax before reporting
 * progress, and only after onCreate has looked up the views.
 */
package kr.e777.UB500DVR.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.e777.UB500DVR.R;

/**
 * 다운로드 중 Dialog
 */
public class DialogDownload extends BaseDialog implements View.OnClickListener {
	private int max;
	private String title;
	private TextView download_title, download_text;
	private ProgressBar download_progress;

	public DialogDownload(Context context, String title) {
		super(context);
		this.title = title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_download);
		
		download_title = (TextView) findViewById(R.id.download_title);
		download_progress = (ProgressBar) findViewById(R.id.download_progress);
		download_text = (TextView) findViewById(R.id.download_text);
		
		download_title.setText(title);
		findViewById(R.id.down_cancel).setOnClickListener(this);
	}
	
	public void setMax(int max) {
		download_progress.setMax(max);
		this.max = max;
	}
	
	public void setProgress(int progress) {
		download_progress.setProgress(progress);
		// Casting to double avoids integer division: progress 37 of max 150 gives 0.2467 * 100 =
		// 24.67, truncated to "24%", where int division would give 0.
		download_text.setText((int)((double)progress / max * 100)+ "%");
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
	
}
