/*
 * Keeps asking the owner's SAFE service to enable disk encryption once a second until it returns
 * true; any exception, including an interrupt during the sleep, ends the thread after being
 * logged.
 */
package com.renmeno.android.lib.SAFE;

import com.renmeno.location.Logger;

final class DiskEncryptionThread extends Thread {

   final SafeServiceConnector owner;
   final boolean encrypt;

   DiskEncryptionThread(SafeServiceConnector owner, String name) {
      super(name);
      this.owner = owner;
      encrypt = true;
   }

   @Override
   public void run() {
      try {
         // retry every second until the service accepts the request
         while (!owner.getService().setDiskEncryption(encrypt)) {
            Thread.sleep(1000);
         }
      } catch (Exception e) {
         Logger.warning("setDiskEncryption", e);
      }
   }

}
