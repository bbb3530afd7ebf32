/*
 * Lists the given strings under a title and closes as soon as one is tapped, storing its index for
 * getPosition. The adapter uses the platform's simple one-line item layout over the array passed
 * to the constructor.
 */
package kr.e777.UB500DVR.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kr.e777.UB500DVR.R;

/**
 * 리스트로 표시 후 선택
 */
public class DialogList extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private String title;
	private String[] list;
	/**
	 * Holds the adapter index of the tapped row, 0 before any tap.
	 */
	private int position;
	private TextView dialog_custom_title;
	private ListView dialog_custom_list;

	public DialogList(Context context, String title, String[] list) {
		super(context);
		this.title = title;
		this.list = list;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list);
		
		dialog_custom_title = (TextView) findViewById(R.id.dialog_custom_title);
		dialog_custom_list = (ListView) findViewById(R.id.dialog_custom_list);
		
		dialog_custom_title.setText(title);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_list_item_1, list);
		dialog_custom_list.setAdapter(adapter);
		dialog_custom_list.setOnItemClickListener(this);
	}
	
	public int getPosition() {
		return position;
	}

	@Override
	public void onClick(View v) {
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Records the row index before dismissing, so getPosition returns it once the dialog is
		// gone; tapping the third row gives 2.
		this.position = position;
		setCancel(true);
		dismiss();
	}
	
}
