package com.renmeno.android.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import com.renmeno.clientAPI.Channel;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Credentials;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;

/**
 * Lists, adds and removes accounts
 *
 * @see Channel
 */
public class ExchangeAccountManager implements Channel
{
	protected Context context;
	private MotorolaEDM edmManager;
	/**
	 * Account type strings. removeAccount maps credential type 2 to the Google type and type 4 to
	 * the Exchange type.
	 */
	private final String googleAccountType = "com.google"; //$NON-NLS-1$
	private final String exchangeAccountType = "com.android.exchange"; //$NON-NLS-1$

	public ExchangeAccountManager ( Context applicationContext, MotorolaEDM manager )
	{
		context = applicationContext;
		edmManager = manager;
	}

	/**
	 * Lists the Exchange accounts on the device
	 *
	 * @return		the Exchange account credentials; null before API level 5
	 */
	@Override
	public ContactList receive()
	{
		ContactList result = null;

		// AccountManager exists only from API level 5; earlier levels get null, not an empty list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			result = new ContactList();

			AccountManager am = AccountManager.get(context);

			int index = 0;
			Account[] accounts = am.getAccounts();
			for (Account account : accounts)
			{
				if (account.type.equalsIgnoreCase(exchangeAccountType))
				{
					Credentials credentials = new Credentials();
					credentials.name = account.name;
					// Ids are 0-based positions among Exchange accounts only. They are reassigned
					// on every call, so they change when accounts are added or removed.
					credentials.id = String.valueOf(index++);
					credentials.type = 4;

					result.add(credentials);
				}
			}
		}

		return result;
	}

	/**This function adds an e-mail account for the given credentials through the EDM manager
	 *
	 * @param credentials is of entered username, password, server, port
	 * @return	credentials of the added e-mail account
	 * @throws ApiException if the EDM manager is not available
	 */
	@Override
	public Credentials exchange(Credentials credentials) throws ApiException
	{
		if (edmManager != null && edmManager.isReady())
		{
			return edmManager.addEmailAccount(credentials);
		}
		throw new ApiException("not supported");
	}
	/**This function removes the accounts for the given credentials
	 *
	 * @param requests is of credentials of the accounts to remove
	 * @throws ApiException
	 */
	@Override
	public void transmit (ContactList requests) throws ApiException
	{
		RecordIterator iter = requests.iterator();
		while (iter.hasNext())
		{
			removeAccount((Credentials) iter.next());
		}
	}
	/**
	 * Removes every account on the device, of any type. With null callbacks the results are not
	 * observed.
	 */
	@Override
	public final void close()
	{
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccounts();
		for (Account account: accounts)
		{
			am.removeAccount(account, null, null);
		}
	}

	/**
	 * Returns 0 before API level 5, otherwise 20480, or 28672 when the EDM manager is ready
	 */
	@Override
	public int getStatus()
	{
		int result = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			result |= 20480;
			if (edmManager != null && edmManager.isReady())
			{
				// 20480 does not include the 8192 bit, so adding it gives 28672, the same as OR
				// would.
				result += 8192;
			}
		}
		return result;
	}

	/**This function removes an account
	 *
	 * @param credentials with a name: the Exchange or Google account of that name; otherwise removed through the EDM manager
	 */
	public void removeAccount(Credentials credentials)
	{
		AccountManager am = AccountManager.get(context);

		// A named credential of any type other than 2 or 4 is ignored. The EDM manager is used
		// only when the name is null.
		if (credentials.name != null)
		{
			Account account = null;
			if (credentials.type == 4)
				account = new Account(credentials.name, exchangeAccountType);
			else if(credentials.type == 2)
				account = new Account(credentials.name, googleAccountType);

			if (account != null)
			{
				try
				{
					am.removeAccount(account, null, null);
				}
				catch (Exception ex)
				{
					// Failures are logged, so the remaining removals in transmit() still run.
					Logger.warning("am.removeAccount",ex);
				}
			}
		}
		else if (edmManager != null && edmManager.isReady())
		{
			edmManager.removeEmailAccount(credentials);
		}

	}
}
