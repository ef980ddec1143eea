/*
 * Shows a centered, cancelable progress dialog with an optional message over a lightly dimmed
 * background.
 */
package com.renmeno.mdc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

public final class ProgressHud extends Dialog
{
	private ProgressHud(Context c)
	{
		super(c, R.style.ProgressHUD);
	}

	/**
	 * Builds and shows the dialog in one call. A null or empty message hides the message view
	 * instead of showing blank text, and cancelling the dialog fires cancelListener.
	 */
	public static ProgressHud show(Context context, CharSequence message,
			DialogInterface.OnCancelListener cancelListener)
	{
		ProgressHud dialog = new ProgressHud(context);
		dialog.setTitle("");
		dialog.setContentView(R.layout.progress_hud);
		if(message == null || message.length() == 0)
			dialog.findViewById(R.id.hudMessage).setVisibility(View.GONE);
		else
			((TextView)dialog.findViewById(R.id.hudMessage)).setText(message);
		
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		// Gravity is written into the window's attributes object here. The same object then gets
		// the dim amount, and setAttributes applies both together.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);

		dialog.show();
		return dialog;
	}
}
