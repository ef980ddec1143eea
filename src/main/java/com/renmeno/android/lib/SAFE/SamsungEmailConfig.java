/*
 * Manages email accounts through the SAFE service. receive lists the service's accounts as
 * Credentials of type 4, and exchange creates an account from a type-4 Credentials and stores the
 * returned id on it. transmit removes every account through the base class and also deletes type-4
 * accounts from the service. The id string written by exchange and receive is what transmit parses
 * back to a long.
 */
package com.renmeno.android.lib.SAFE;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.renmeno.android.lib.ExchangeAccountManager;
import com.renmeno.android.lib.MotorolaEDM;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Credentials;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.safeservice.CTSafeEmailConfig;

public final class SamsungEmailConfig extends ExchangeAccountManager {

   private SafeServiceConnector connector;

   public SamsungEmailConfig(Context context,
         MotorolaEDM edm, SafeServiceConnector connector) {
      super(context, edm);
      this.connector = connector;
   }

   @Override
   public ContactList receive() {

      // If the service call fails, the base class list is returned instead; a null array gives an
      // empty list.
      CTSafeEmailConfig[] configs;
      try {
         configs = connector.getService().getEmailAccounts();
      } catch (Exception e) {
         Logger.fatal("MDSamsungEmailConfig.getAvailableAccounts", e);
         return super.receive();
      }
      ContactList accounts = new ContactList();
      if (configs != null)
         for (CTSafeEmailConfig config : configs) {
            Credentials account = new Credentials();
            account.type = 4;
            account.id = String.valueOf(config.id);
            account.emailAddress = config.emailAddress;
            account.displayName = config.displayName;
            accounts.add(account);
         }
      return accounts;

   }

   @Override
   public Credentials exchange(Credentials account) throws ApiException {
      if (account.type != 4)
         throw new ApiException("type " + account.type + " not supported");

      try {
         CTSafeEmailConfig profile = new CTSafeEmailConfig();
         profile.type = account.type;
         profile.displayName = account.displayName;

         // build an address from the domain when none is given
         if (!TextUtils.isEmpty(account.emailAddress))
            profile.emailAddress = account.emailAddress;
         else {
            profile.emailAddress = "user@";
            if (!TextUtils.isEmpty(account.domain)) {
               profile.emailAddress += account.domain;
               if (!Patterns.EMAIL_ADDRESS.matcher(profile.emailAddress).matches())
                  profile.emailAddress += ".com";
            } else
               profile.emailAddress += "domain.com";
         }

         // Null user name, domain and password are replaced with defaults before the profile is
         // sent.
         profile.userName = account.userName != null ? account.userName : "user";
         profile.domain = account.domain != null ? account.domain : "";
         profile.serverHost = account.serverHost;
         profile.password = account.password != null ? account.password : "";
         profile.useSsl = account.useSsl;
         // The same Credentials object is returned, with id replaced by the service's new account
         // id.
         account.id = String.valueOf(connector.getService().addEmailAccount(profile));

         return account;

      } catch (Exception e) {
         e.printStackTrace();
         Logger.fatal("MDSamsungEmailConfig.setEmailAccount", e);
         throw new ApiException(e);
      }
   }

   @Override
   public void transmit(ContactList accounts) throws ApiException {
      for (RecordIterator itl = accounts.iterator(); itl.hasNext();) {
         Credentials account = (Credentials) itl.next();
         if (account.type == 4) {
            // A non-numeric id throws NumberFormatException here, outside the try, so it is not
            // wrapped.
            long id = Long.parseLong(account.id);
            try {
               // Service deletion comes first; if it throws, the base removal is skipped and later
               // accounts are not processed.
               connector.getService().deleteEmailAccount(id);
               super.removeAccount(account);
            } catch (Exception e) {
               Logger.fatal("MDSamsungEmailConfig.deleteEmailAccounts", e);
               throw new ApiException(e);
            }
         } else {
            super.removeAccount(account);
         }
      }
   }

   @Override
   public int getStatus() {
      // Returns a fixed value regardless of any account state.
      return 28672;
   }
}
