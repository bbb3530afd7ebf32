/*
 * Shows a file name, a message and action buttons: a submit button always shown with the given
 * label, an optional save button, and a close button. Save and submit both pass true to setCancel
 * and dismiss, while isSave records which of the two was tapped; close passes false. Read getSave
 * after dismissal to tell save and submit apart.
 */
package kr.e777.UB500DVR.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.e777.UB500DVR.R;

/**
 * DialogFile
 */
public class DialogFile extends BaseDialog implements View.OnClickListener {
	private boolean isSave;
	private boolean save_btn;
	private String name,message,submit_text;
	private TextView dialog_custom_name, dialog_custom_message, dialog_custom_submit;

	public DialogFile(Context context, String name, String message, String submit_text, boolean save) {
		super(context);
		this.name = name;
		this.message = message;
		this.submit_text = submit_text;
		this.save_btn = save;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_file);
		
		dialog_custom_name = (TextView) findViewById(R.id.dialog_custom_name);
		dialog_custom_message = (TextView) findViewById(R.id.dialog_custom_message);
		dialog_custom_submit = (TextView) findViewById(R.id.dialog_custom_submit);
		
		dialog_custom_name.setText(name);
		dialog_custom_message.setText(message);
		dialog_custom_submit.setVisibility(View.VISIBLE);
		dialog_custom_submit.setText(submit_text);
		// The save button is only made visible when the constructor flag is set, but its listener
		// is registered regardless.
		if(save_btn) {
			findViewById(R.id.dialog_custom_save).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.dialog_custom_save).setOnClickListener(this);
		findViewById(R.id.dialog_custom_submit).setOnClickListener(this);
		findViewById(R.id.dialog_custom_close).setOnClickListener(this);
	}

	public boolean getSave() {
		return isSave;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.dialog_custom_save:
			isSave = true;
			setCancel(true);
			dismiss();
			break;
		case R.id.dialog_custom_submit:
			isSave = false;
			setCancel(true);
			dismiss();
			break;
		case R.id.dialog_custom_close:
			// Closing leaves isSave as it was, so getSave is only meaningful when save or submit
			// ended the dialog.
			setCancel(false);
			dismiss();
			break;
		}
	}
	
}
