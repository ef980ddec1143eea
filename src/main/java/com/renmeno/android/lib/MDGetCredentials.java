package com.renmeno.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renmeno.location.Credentials;

import java.util.Date;

public class MDGetCredentials extends BroadcastReceiver {
	Credentials credentials;
	private Object lock = new Object();
	private boolean answered;

	public final Credentials requestCredentials(Context context, Credentials credentials, boolean error) {
		this.credentials = credentials;
		// in-app only: no other app can answer in the user's place
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(MDGetCredentials.class.getName()));
		
		Intent intent = new Intent("", Uri.parse(String.valueOf(new Date().getTime())), context, MDGetCredentials$MDGetCredendialsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle extras = new Bundle();
		extras.putString("email", credentials.emailAddress);
		extras.putString("username", credentials.userName);
		extras.putString("password", credentials.password);
		extras.putString("account_name", credentials.accountName);
		extras.putBoolean("error", error);
		intent.putExtras(extras);
		context.startActivity(intent);
		// block until the dialog broadcasts the entered credentials
		synchronized(this.lock) {
			try {
				while (!this.answered) {
					this.lock.wait();
				}
			}
			catch (InterruptedException ex) {}
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		return this.credentials;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras.getInt("type") == 10000) {
			this.credentials.emailAddress = extras.getString("email");
			this.credentials.userName = extras.getString("username");
			this.credentials.password = extras.getString("password");
			synchronized(this.lock) {
				this.answered = true;
				this.lock.notifyAll();
			}
		}
	}
	
}
