/*
 * Broadcast receiver for the incoming-call screen that finishes the CallInActivity when a
 * broadcast carries type 1000 and ignores every other type.
 */
package com.renmeno.mdc.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class CallInReceiver extends BroadcastReceiver {
    final CallInActivity activity;

    CallInReceiver(CallInActivity callInActivity) {
        activity = callInActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the type extra is absent, which falls to the default branch.
        switch (bundle.getInt("type")) {
        case 1000:
            activity.finish();
            break;

        default:
            break;
        }
    }
}
