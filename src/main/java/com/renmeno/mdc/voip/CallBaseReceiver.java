/*
 * Handles SIP library broadcasts for a CallBaseActivity, choosing an action by the integer type
 * extra: 1000 finishes the activity, 1001 shows a cancellable progress HUD, 1002 closes it and
 * shows a toast, and 1003 updates the speaker button from the bt_status flag. Other types are
 * ignored.
 */
package com.renmeno.mdc.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.renmeno.mdc.ProgressHud;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

final class CallBaseReceiver extends BroadcastReceiver {
    final CallBaseActivity activity;

    CallBaseReceiver(CallBaseActivity callBaseActivity) {
        activity = callBaseActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt("type")) {
        default:
            break;

        case 1000:
            activity.finish();
            break;

        case 1001:
            // The HUD is stored on the activity so the 1002 branch and CallActivity.onDestroy can
            // close it; its cancel listener clears the field.
            activity.progressDialog = ProgressHud.show(context, AppConfig.getInstance().callProgressMessage, new DialogCancelListener(this));
            break;

        case 1002:
            if (activity.progressDialog != null && activity.progressDialog.isShowing())
                activity.progressDialog.dismiss();
            // Cleared even when the HUD was already hidden, so a later 1001 starts from an empty
            // field.
            activity.progressDialog = null;
            Toast.makeText(context, AppConfig.getInstance().callProgressToast, Toast.LENGTH_LONG).show();
            break;

        case 1003:
            // A missing bt_status extra reads as false and takes the speaker branch; with
            // bluetooth on the button is deselected so only the bluetooth icon shows the state.
            if (bundle.getBoolean("bt_status", false)) {
                activity.speakerButton.setImageResource(R.drawable.call_bluetooth_selected);
                activity.speakerButton.setSelected(false);
            } else {
                activity.speakerButton.setImageResource(R.drawable.call_speaker);
                activity.speakerButton.setSelected(activity.getSip().isSpeakerphoneOn());
            }
            break;
        }
    }
}
