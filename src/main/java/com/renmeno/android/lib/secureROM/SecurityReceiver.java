/*
 * Turns the broadcasts that ASecureRomSecurity registers into dialogs and NFC actions. A mic or
 * USB approval request opens a dialog whose listeners answer the manager, and a cancel request
 * closes the matching pending dialog. An NFC state change turns the adapter off again while policy
 * wants it off. Open dialogs are kept in fields of ASecureRomSecurity so that a later cancel can
 * find them.
 */
package com.renmeno.android.lib.secureROM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.sync.AppConfig;

final class SecurityReceiver extends BroadcastReceiver
{
   final ASecureRomSecurity security;

   SecurityReceiver(ASecureRomSecurity security)
   {
      this.security = security;
   }

   @Override
   public final void onReceive(Context context, Intent intent)
   {
      String intentAction = intent.getAction();
      if (intentAction.equals("renmeno.mic.user.approval.request"))
      {
         // Both extras are joined with a space to form the dialog's message.
         String requestingAppName = intent.getExtras().getString("renmeno.mic.requester.app.name");
         final String requestingAppPackage = intent.getExtras().getString("renmeno.mic.requester.app.package");

         security.pendingMicDialog = MessageDialog.showCustomDialog(context, AppConfig.getInstance().micApprovalTitle,
               requestingAppName + " " + requestingAppPackage,
               AppConfig.getInstance().allowText, -1, new MicApproveListener(this),
               AppConfig.getInstance().denyText, -1, new MicDenyListener(this),
               null, null, true);
      }
      else if (intentAction.equals("renmeno.mic.user.approval.cancel_request"))
      {
         // Null when no dialog is open or the user has already answered; in that case the cancel
         // does nothing.
         if (security.pendingMicDialog != null)
         {
            security.pendingMicDialog.dialog.cancel();
            security.pendingMicDialog = null;
         }
      }
      else if (intentAction.equals("renmeno.usb.user.approval.request"))
      {
         String usbPassword = null;
         // In USB state 2 the dialog asks for the global password set through setHost; in any
         // other state Allow approves without a password.
         if (security.apiHolder.getManager().getUsbState() == 2)
         {
            usbPassword = security.apiHolder.getManager().getGlobalPassword();
         }
         security.pendingUsbDialog = security.showUsbDialog(context, usbPassword);
      }
      else if (intentAction.equals("renmeno.usb.user.approval.cancel_request"))
      {
         if (security.pendingUsbDialog != null)
         {
            security.pendingUsbDialog.dialog.cancel();
            security.pendingUsbDialog = null;
         }
      }
      else if (intentAction.equals("android.nfc.action.ADAPTER_STATE_CHANGED"))
      {
         // A missing state extra counts as off. NFC is turned off again only when nfcEnabled is
         // false and the adapter is on or turning on, so the adapter's own turn-off broadcasts
         // don't trigger another call.
         int nfcState = intent.getIntExtra("android.nfc.extra.ADAPTER_STATE", NfcAdapter.STATE_OFF);
         if ((!security.nfcEnabled) && (nfcState != NfcAdapter.STATE_OFF) && (nfcState != NfcAdapter.STATE_TURNING_OFF))
         {
            security.disableNfc();
         }
      }
   }
}
