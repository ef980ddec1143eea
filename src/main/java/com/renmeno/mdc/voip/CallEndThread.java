/*
 * Background thread started by CallingActivity.hangUp that ends an outgoing call according to its
 * callStatus, logging failures instead of letting them escape the thread.
 */
package com.renmeno.mdc.voip;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;

import java.util.Date;

final class CallEndThread extends Thread {
    final CallingActivity activity;

    CallEndThread(CallingActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public final void run() {
        // Status 1 ends the call through the SIP client with code 3; status 2 instead reports the
        // end to the manager with the current time in milliseconds; any other status does nothing.
        if (activity.callStatus == 1)
            try {
                activity.getSip().endCall(3);
            } catch (ApiException e) {
                Logger.warning("CallingActivity disconnect m_sip.hangUp", e);
            }
        else if (activity.callStatus == 2)
            try {
                MDService.getInstance().getManager().callEnded(activity.callStatus, (new Date()).getTime());
            } catch (Exception e) {
                Logger.warning("CallingActivity callEnded", e);
            }
    }
}
