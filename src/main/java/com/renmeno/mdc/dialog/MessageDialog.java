/*
 * Builds and shows alert dialogs from one inflated layout. The layout holds a title, detail text,
 * two password fields, text and image variants of primary, cancel and neutral buttons, and a
 * progress bar. showCustomDialog does the work, and the shorter factories fill in -1 for absent
 * images, null for absent buttons and false for the system-window option. The buttons it shows get
 * a listener that runs the caller's callback, if any, and then dismisses. The returned
 * MessageDialog exposes every view so callers can adjust it afterwards, for example through
 * showProgress.
 */
package com.renmeno.mdc.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmeno.mdc.ClearEditText;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

public final class MessageDialog {
	public AlertDialog dialog;
	public TextView titleView, detailView;
	public ClearEditText firstPasswordInput, secondPasswordInput;
	public Button primaryButton, cancelButton,neutralButton;
	public ProgressBar progressBar;
    public ImageButton primaryImageButton,cancelImageButton,neutralImageButton;

	/**
	 * The views come from the setpassword layout. builder.create does not show the dialog; that is
	 * left to the caller.
	 */
	public MessageDialog(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.setpassword, null);
		titleView = (TextView) layoutView.findViewById(R.id.setpasswordTitle);
		detailView = (TextView) layoutView.findViewById(R.id.passwordDetailStr);
		firstPasswordInput = (ClearEditText) layoutView.findViewById(R.id.firstPasswordInput);
		secondPasswordInput = (ClearEditText) layoutView.findViewById(R.id.secondPasswordInput);
		primaryButton = (Button) layoutView.findViewById(R.id.setPasswordButton);
		cancelButton = (Button) layoutView.findViewById(R.id.canceldButton);
		neutralButton = (Button) layoutView.findViewById(R.id.neutralButton);
        primaryImageButton = (ImageButton) layoutView.findViewById(R.id.setPasswordImgButton);
        cancelImageButton  = (ImageButton) layoutView.findViewById(R.id.cancelImgButton);
        neutralImageButton  = (ImageButton) layoutView.findViewById(R.id.neutralImgButton);
		progressBar = (ProgressBar) layoutView.findViewById(R.id.progressBar);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layoutView);
		dialog = builder.create();
		// Dialogs start neither cancelable by the back key nor closable by an outside touch, so a
		// button press is the only way out.
		setDismissable(false);

		progressBar.setVisibility(View.GONE);

		// Each text button only closes the dialog until showCustomDialog replaces its listener.
		DismissListener dismissListener = new DismissListener(this);
		primaryButton.setOnClickListener(dismissListener);
		cancelButton.setOnClickListener(dismissListener);
		neutralButton.setOnClickListener(dismissListener);
	}

	/**
	 * Sets back-key cancelling and outside-touch cancelling together.
	 */
	public final void setDismissable(boolean dismissable) {
		dialog.setCanceledOnTouchOutside(dismissable);
		dialog.setCancelable(dismissable);
	}

    public final void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }

	public static MessageDialog showDialog(Context context, String title, String message, String positiveButton,
			View.OnClickListener onclickPositive, String negativeButton, View.OnClickListener onclickNegative, String neutralButton,
			View.OnClickListener onClickNeutral) {
		// Passing -1 for both image ids gives text-only buttons, with systemDialog false.
		return showCustomDialog(context, title, message, positiveButton, -1, onclickPositive ,negativeButton, -1, onclickNegative,neutralButton, onClickNeutral,false);
	}


    public static MessageDialog showDialog(Context context, String title, String message, String positiveButton, View.OnClickListener onclickPositive,
                                           String negativeButton, View.OnClickListener onclickNegative) {
        // No neutral button is passed, so that button is left invisible.
        return showDialog( context, title, message, positiveButton, onclickPositive, negativeButton, onclickNegative, null, null);
    }



    public static MessageDialog showMessage(Context context, String title, String message) {
		// One button with the configured positive text and no callback, so pressing it only closes
		// the dialog.
		return showDialog( context, title, message,  AppConfig.getInstance().positiveText, null, null, null);
	}

    public static MessageDialog showImageDialog(Context context, String title, int positiveButton, View.OnClickListener onclickPositive,
                                               int negativeButton, View.OnClickListener onclickNegative) {
        // Null texts with image ids show the image variants of the primary and cancel buttons,
        // with no message and no neutral button.
        return showCustomDialog(context, title, null, null,positiveButton,onclickPositive,null,negativeButton, onclickNegative,null, null,false);
    }


	public static MessageDialog showCustomDialog(Context context, String title, String message, String positiveButton, int positiveButtonImg,
			View.OnClickListener onclickPositive, String negativeButton, int negativeButtonImg, View.OnClickListener onclickNegative,String neutralButton,
			View.OnClickListener onclickNeutral, boolean systemDialog) {
		
		MessageDialog dialog = new MessageDialog(context);

		// The password inputs of the shared layout are hidden in every dialog built here.
		dialog.firstPasswordInput.setVisibility(View.GONE);
		dialog.secondPasswordInput.setVisibility(View.GONE);
		
		// A null title or message collapses its view with GONE.
		if (title != null)
			dialog.titleView.setText(title);
		else
			dialog.titleView.setVisibility(View.GONE);

		if (message != null)
			dialog.detailView.setText(message);
		else
			dialog.detailView.setVisibility(View.GONE);

        // A button appears when it has text or an image id other than -1, and text wins when both
        // are given. Example: a null positiveButton with a drawable id hides the text button, and
        // the listener is wired to the image button instead.
        if ((positiveButton != null)||( positiveButtonImg != -1)) {
            View primaryButton = dialog.primaryButton;
            if (positiveButton != null)
                dialog.primaryButton.setText(positiveButton);
            else {
                dialog.primaryButton.setVisibility(View.GONE);
                dialog.primaryImageButton.setVisibility(View.VISIBLE);
                dialog.primaryImageButton.setImageResource(positiveButtonImg);
                primaryButton = dialog.primaryImageButton;
            }

            // The wrapper runs onclickPositive when it is not null, then dismisses.
            primaryButton.setOnClickListener(new PrimaryButtonListener(onclickPositive, dialog));
        }else {
            dialog.primaryButton.setVisibility(View.GONE);
        }

        if ((negativeButton != null)||(negativeButtonImg != -1)) {
            View negativeButtonView = dialog.cancelButton;
            if (negativeButton != null)
                dialog.cancelButton.setText(negativeButton);
            else {
                dialog.cancelButton.setVisibility(View.GONE);
                dialog.cancelImageButton.setVisibility(View.VISIBLE);
                dialog.cancelImageButton.setImageResource(negativeButtonImg);
                negativeButtonView = dialog.cancelImageButton;
            }

            negativeButtonView.setOnClickListener(new CancelButtonListener(onclickNegative, dialog));
        }else {
            dialog.cancelButton.setVisibility(View.GONE);
        }

        // Without neutral text the neutral button is INVISIBLE, not GONE, so it keeps its layout
        // space.
        if (neutralButton != null)
        {
            View neutralButtonView = dialog.neutralButton;
            if (neutralButton != null) {
                dialog.neutralButton.setVisibility(View.VISIBLE);
                dialog.neutralButton.setText(neutralButton);
            }
            else {
                dialog.neutralButton.setVisibility(View.GONE);
                dialog.neutralImageButton.setVisibility(View.VISIBLE);
                dialog.neutralImageButton.setImageResource(-1);
                neutralButtonView = dialog.neutralImageButton;
            }
            neutralButtonView.setOnClickListener(new NeutralButtonListener(onclickNeutral, dialog));

        }
        else
        {
            dialog.neutralButton.setVisibility(View.INVISIBLE);
        }


        // The window type is changed before show(); TYPE_SYSTEM_ALERT puts the dialog in a
        // system-level window layer.
        if (systemDialog)
			dialog.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		// The dialog is already showing when it is returned.
		dialog.dialog.show();

		return dialog;
	}
}
