/*
 * Shows a dialog with a title, a message and up to two buttons, whose labels are given at
 * construction and applied in onCreate. Tapping the submit button passes true to setCancel and
 * tapping close passes false, then either one dismisses the dialog, so the caller can tell which
 * button ended it.
 */
package kr.e777.UB500DVR.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.e777.UB500DVR.R;

/**
 * DialogBase
 */
public class DialogBase extends BaseDialog implements View.OnClickListener {
	private String title, message, submit_text, close_text;
	private TextView dialog_custom_title, dialog_custom_message, dialog_custom_submit, dialog_custom_close;

	public DialogBase(Context context, String title, String message, String submit_text, String close_text) {
		super(context);
		this.title = title;
		this.message = message;
		this.submit_text = submit_text;
		this.close_text = close_text;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom);
		
		dialog_custom_title = (TextView) findViewById(R.id.dialog_custom_title);
		dialog_custom_message = (TextView) findViewById(R.id.dialog_custom_message);
		dialog_custom_submit = (TextView) findViewById(R.id.dialog_custom_submit);
		dialog_custom_close = (TextView) findViewById(R.id.dialog_custom_close);
		
		dialog_custom_title.setText(title);
		dialog_custom_message.setText(message);
		// A null label skips this block and leaves the button's visibility as the layout defines
		// it; the click listeners below are attached to both buttons either way.
		if(submit_text != null) {
			dialog_custom_submit.setVisibility(View.VISIBLE);
			dialog_custom_submit.setText(submit_text);
		}
		if(close_text != null) {
			dialog_custom_close.setVisibility(View.VISIBLE);
			dialog_custom_close.setText(close_text);
		}
		
		findViewById(R.id.dialog_custom_submit).setOnClickListener(this);
		findViewById(R.id.dialog_custom_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both paths dismiss the dialog; only the flag given to setCancel differs.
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
