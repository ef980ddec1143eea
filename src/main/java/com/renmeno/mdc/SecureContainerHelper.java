/*
 * Defines the event type that is posted on EventBus to drive SecureContainerActivity, and static
 * builders for that activity's dialogs. Both password dialogs configure a MessageDialog: the plain
 * one hides the detail text and the second field, while the change dialog shows both fields and a
 * rules text. Each wires its primary button to a listener holding the dialog, the container and
 * the activity, and its cancel button to a dismiss listener. showConfirmDialog shows nothing once
 * the activity is finishing.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.view.View;

import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerFacade;

public final class SecureContainerHelper {
    public static class SecureContainerEvent {
        /**
         * Type codes only need to be distinct, since onEventMainThread switches on them. Posters
         * pass the other fields to the constructor.
         */
        public static final int REFRESH_CONTAINER = 10000;
        public static final int SHAREPOINT_LOGIN = 10002;
        public static final int SHOW_FILE_MENU = 10006;
        public static final int SHOW_FILE = 10005;
        public static final int SHOW_LIST = 10007;
        /**
         * RELOAD and REFRESH_CONTAINER both start a load in the activity when none is running.
         */
        public static final int RELOAD = 20006;
        public static final int PASSWORD_DIALOG = 20000;
        public static final int PASSWORD_CHANGE_DIALOG = 20001;
        public static final int CONFIRM_DIALOG = 20002;
        public static final int SHOW_WAIT = 20003;
        public static final int CLOSE_ALL = 20004;
        public static final int GO_BACK = 20005;
        public static final int HIDE_WAIT = 20007;

        /**
         * One of the codes above; the other fields are read only by the cases that need them.
         */
        public int type;
        public String message; // error or confirm message
        public boolean flag; // confirm - flag
        public int position; // list position
        public boolean latest; // download latest

        /**
         * Leaves message null, flag and latest false, and position 0.
         */
        public SecureContainerEvent(final int type) {
            this.type = type;
        }

        /**
         * Used for SHOW_FILE and SHOW_FILE_MENU, where position indexes the activity's items.
         */
        public SecureContainerEvent(final int type, final int position, final boolean latest) {
            this.type = type;
            this.position = position;
            this.latest = latest;
        }

        /**
         * Used for dialogs: message becomes an error or confirm text, and flag reaches
         * ContainerToggleClickListener.
         */
        public SecureContainerEvent(final int type, final String message, final boolean flag) {
            this.type = type;
            this.message = message;
            this.flag = flag;
        }
    }

    /**
     * Returns the dialog it has already shown, so callers can keep a handle on it.
     */
    public static MessageDialog showPasswordDialog(final Activity activity, final ContainerFacade manager, final String message) {
        final MessageDialog dialog = new MessageDialog(activity);

        // password only
        dialog.detailView.setVisibility(View.GONE);
        dialog.secondPasswordInput.setVisibility(View.GONE);

        dialog.titleView.setText(AppConfig.getInstance().passwordDialogTitle);
        dialog.firstPasswordInput.setHint(AppConfig.getInstance().passwordHint);

        // Only a non-null message marks the password field with an error.
        if (message != null) {
            dialog.firstPasswordInput.setError(message);
        }
        dialog.primaryButton.setText(AppConfig.getInstance().loginLabel);
        dialog.primaryButton.setOnClickListener(new ContainerLoginClickListener(dialog, manager, activity));

        dialog.cancelButton.setText(AppConfig.getInstance().cancelLabel);
        dialog.cancelButton.setOnClickListener(new ContainerDismissClickListener());

        dialog.dialog.show();

        return dialog;
    }

    public static MessageDialog showPasswordChangeDialog(final Activity activity, final ContainerFacade manager, final String message) {
        final MessageDialog dialog = new MessageDialog(activity);

        // change password
        dialog.titleView.setText(AppConfig.getInstance().changePasswordLabel);

        final StringBuffer details = new StringBuffer();
        // The detail text is the minimum-length label, " 8", a CRLF line break, then the
        // configured rules; the 8 is display text only and nothing here checks it.
        details.append(AppConfig.getInstance().minimumLengthLabel).append(" 8\r\n").append(AppConfig.getInstance().passwordRulesText);

        dialog.firstPasswordInput.setHint(AppConfig.getInstance().passwordHint);
        dialog.secondPasswordInput.setHint(AppConfig.getInstance().confirmPasswordHint);
        dialog.detailView.setText(details.toString());
        if (message != null) {
            // Here the error goes on the confirm field, not on the first field as in
            // showPasswordDialog.
            dialog.secondPasswordInput.setError(message);
        }
        // The primary button reuses the login label.
        dialog.primaryButton.setText(AppConfig.getInstance().loginLabel);
        dialog.primaryButton.setOnClickListener(new ContainerChangePasswordClickListener(dialog, manager, activity));

        dialog.cancelButton.setText(AppConfig.getInstance().cancelLabel);
        dialog.cancelButton.setOnClickListener(new ContainerDismissClickListener());

        dialog.dialog.show();

        return dialog;
    }

    public static void showConfirmDialog(final Activity activity, final String message, final boolean flag) {
        // Nothing is shown while the activity is finishing.
        if (!activity.isFinishing()) {
            // The cancel label and listener are null, so the dialog offers only OK.
            MessageDialog.showDialog(activity, AppConfig.getInstance().confirmTitle, message, AppConfig.getInstance().okLabel,
                    new ContainerToggleClickListener(flag), null, null);
        }
    }
}
