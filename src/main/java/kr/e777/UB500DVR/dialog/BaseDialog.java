package kr.e777.UB500DVR.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the app's dialogs: no title bar, the context they were built with in mCtx, and the
 * outcome their buttons record (setCancel) for the callers' dismiss listeners (isCancel).
 */
public class BaseDialog extends Dialog {
	protected Context mCtx;
	private boolean cancel = false;

	public BaseDialog(Context context) {
		super(context);
		mCtx = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
