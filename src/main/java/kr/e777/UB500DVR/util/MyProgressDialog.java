/*
 * Builds and shows a dialog in the NewDialog style whose content is a single spinning ProgressBar.
 * The shorter static show overloads fill in defaults and pass everything on to the six-argument
 * version.
 */
package kr.e777.UB500DVR.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import kr.e777.UB500DVR.R;

public class MyProgressDialog extends Dialog
{
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message)
	{
		// The defaults are not indeterminate, not cancelable, and no cancel listener.
		return show(context, title, message, false);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate)
	{
		return show(context, title, message, indeterminate, false, null);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
	{
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar p_Bar=new ProgressBar(context);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		// The bar is added at wrap-content size as the dialog's only content view.
		dialog.addContentView(p_Bar, params);
		// The dialog is shown before it is returned, so callers keep the reference only to dismiss
		// it.
		dialog.show();

		return dialog;
	}

	public MyProgressDialog(Context context)
	{
		super(context, R.style.NewDialog);
	}
}
