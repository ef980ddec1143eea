/*
 * Acts as a channel for email account configuration through the gate service: receive lists
 * accounts, exchange adds one, transmit deletes a list, and close delegates to
 * ExchangeAccountManager. Adding completes on the service side, so the object also registers
 * itself as a receiver for the config-error broadcast. onReceive stores the error code and sets
 * resultReceived, which exchange polls. Both fields are volatile or atomic because the receiver
 * writes them on its own thread while the calling thread reads them.
 */
package com.renmeno.android.lib.LG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.renmeno.android.lib.ExchangeAccountManager;
import com.renmeno.android.lib.MDGetCredentials;
import com.renmeno.clientAPI.Channel;
import com.renmeno.error.ApiException;
import com.renmeno.gateservice.CTGateExchangeConfig;
import com.renmeno.location.ContactList;
import com.renmeno.location.Credentials;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LG Client API channel for E-Mail configuration
 */
public class MDLgEmailConfig extends BroadcastReceiver implements Channel
{
	private Context context;
    private GateServiceConnector gateService;
	private volatile int errorCode;
	private AtomicBoolean resultReceived = new AtomicBoolean();

	/**
	 * @param context Used to register the receiver
	 */
    public MDLgEmailConfig(Context context, GateServiceConnector gateService)
    {
    	this.context = context;
        this.gateService = gateService;
        
		// register receiver to the context
		context.registerReceiver(this, new IntentFilter("com.lge.mdm.intent.action.EMAIL_EAS_CONFIG_ERROR"));
    }

    /**
     * Lists the Exchange accounts configured through the gate service.
     */
	@Override
	public final ContactList receive() throws ApiException
    {
    	ContactList contactList = new ContactList();
        try {
           	// Each returned account becomes a Credentials record whose accountId is the email
           	// address, the same key transmit later passes to deleteExchangeAccount. A null list
           	// yields an empty ContactList.
           	List<CTGateExchangeConfig> accounts = gateService.getGateService().getExchangeAccounts();
            if (accounts!=null)
           		for (CTGateExchangeConfig account : accounts)
                {
       				Credentials credentials = new Credentials();
       				credentials.emailAddress = account.emailAddress;
       				credentials.accountId = credentials.emailAddress;
       				// 4 = Exchange account of the LG gate service
       				credentials.type = 4;
       				contactList.add(credentials);
                }       		
        } catch (RemoteException e) {
        	Logger.fatal("MDLgEmailConfig.getAvailableAccounts", e);
        	throw new ApiException(e);
        }
        return contactList;
    }
	
	@Override
	public final void close()
	{
		new ExchangeAccountManager(context, null).close();
	}
	
	/**
	 * Adds an Exchange account and waits for the result broadcast.
	 */
	@Override
	public final Credentials exchange(Credentials credentials) throws ApiException
    {
		// The result of requestCredentials replaces the argument, and that object is the one
		// filled in and returned.
		credentials = new MDGetCredentials().requestCredentials(context, credentials, false);

		CTGateExchangeConfig config = new CTGateExchangeConfig();
		config.serverAddress = credentials.serverHost;
		config.emailAddress = credentials.emailAddress;
		config.userName = credentials.userName;
		config.domain = credentials.domain;
		config.password = credentials.password;

		// Apart from the copied address, user, domain, password and display name, every setting is
		// fixed: SSL on, all four sync kinds on, and constant schedules, day ranges and size
		// limits.
		config.useSsl=true;
		config.syncContacts=true;
		config.syncCalendar=true;
		config.syncEmail=true;
		config.syncTasks=true;
		config.syncSchedule = -1;
		config.offPeakSchedule=0;
		config.displayName = credentials.displayName;
		config.roamingSchedule=0;
		config.conflictPriority=0;
		config.smimeSign=false;
		config.smimeEncrypt=false;
		config.emailPastDays=30;
		config.calendarPastDays=365;
		config.syncInterval=15;
		config.emailSizeLimit=10;
		config.attachmentSizeLimit=10;

		try {
			// Both result fields are reset before the remote call, so a result left over from an
			// earlier call does not end this wait. The loop polls every 100 ms with no timeout and
			// ignores interrupts, so the call blocks until the broadcast arrives.
			resultReceived.set(false);
			errorCode=0;
            gateService.getGateService().addExchangeAccount(config);
            while (!resultReceived.get())
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
            // Any nonzero ERROR_CODE is reported as a failure. 0 counts as success, and it is also
            // the default when the extra is missing.
            if (errorCode!=0)
            	throw new ApiException("failed to add exchange "+credentials.serverHost+ " "+errorCode );
            credentials.accountId = credentials.emailAddress;
        } catch (RemoteException e) {
        	Logger.fatal("MDLgEmailConfig.setEmailAccount "+credentials.emailAddress, e);
        	throw new ApiException(e);
        }
        return credentials;
    }
	
	/**
	 * Deletes the email accounts in the given list.
	 */
	@Override
	public final void transmit(ContactList list) throws ApiException
    {
		ExchangeAccountManager emailAccountManager = new ExchangeAccountManager(context, null);
		RecordIterator it = list.iterator();
		while (it.hasNext())
		{
			Credentials credentials = (Credentials)it.next();
			// Type 4 records, as built by receive, are deleted through the gate service by
			// accountId, and all others go to ExchangeAccountManager. A remote failure ends the
			// loop, so later entries are left in place.
			if (credentials.type==4)
			{
				try {
					gateService.getGateService().deleteExchangeAccount(credentials.accountId);
				} catch (RemoteException e) {
					Logger.fatal("MDLgEmailConfig.deleteEmailAccounts "+credentials.accountId, e);
		        	throw new ApiException(e);
				} 
			}
			else
				emailAccountManager.removeAccount(credentials);
		}
    }

	@Override
	public final int getStatus()
	{
		return 0x7000;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    if (intent.getAction().equals("com.lge.mdm.intent.action.EMAIL_EAS_CONFIG_ERROR"))
		{
			errorCode = intent.getIntExtra("ERROR_CODE", 0);
			resultReceived.set(true);
		}
	}
}
