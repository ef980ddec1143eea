package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.renmeno.clientAPI.Channel;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Credentials;
import com.renmeno.mdc.support.R;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExchangeAccountManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountManager accounts = AccountManager.get(app);
	private Thread workerThread;

	@After
	public void stop() {
		if (workerThread != null)
			workerThread.interrupt();
	}

	private Channel motorolaPolicy() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "motorola");
		PlatformFactory platform = new PlatformFactory(app, null);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(platform.getAdminComponent());
		return platform.getChannel();
	}

	/** Waits until the worker blocks (or has ended), then delivers what the main thread has queued. */
	private void idleWhenWorkerWaits() throws InterruptedException {
		for (int i = 0; i < 3000 && workerThread.getState() != Thread.State.WAITING && workerThread.isAlive(); i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user answers the credential prompt; returns whether the prompt showed an error. */
	private boolean answerPrompt(String email, String user, String password) throws InterruptedException {
		Intent prompt = null;
		for (int i = 0; i < 3000 && prompt == null; i++) {
			Thread.sleep(10);
			prompt = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(prompt);
		MDGetCredentials.MDGetCredendialsActivity dialog = Robolectric
				.buildActivity(MDGetCredentials.MDGetCredendialsActivity.class, prompt).setup().get();
		((EditText) dialog.findViewById(R.id.emailInfoEmail)).setText(email);
		((EditText) dialog.findViewById(R.id.emailInfoUsername)).setText(user);
		((EditText) dialog.findViewById(R.id.emailInfoPassword)).setText(password);
		dialog.findViewById(R.id.buttonOK).performClick();
		assertTrue(dialog.isFinishing());
		idleWhenWorkerWaits();
		return prompt.getBooleanExtra("error", false);
	}

	private <T> FutureTask<T> onWorker(Callable<T> call) {
		FutureTask<T> f = new FutureTask<>(call);
		workerThread = new Thread(f);
		workerThread.start();
		return f;
	}

	@Test
	public void theEdmAddsTheAccountTheUserTypesAskingAgainAfterAFailure() throws Exception {
		accounts.addAccountExplicitly(new Account("taken@example.com", "com.android.exchange"), "x", null);
		Channel policy = motorolaPolicy();
		assertEquals(28672, policy.getStatus());
		Credentials request = new Credentials();
		request.serverHost = "mail.example.com";
		FutureTask<Credentials> added = onWorker(() -> policy.exchange(request));

		assertFalse(answerPrompt("taken@example.com", "", "secret"));
		idleWhenWorkerWaits();
		assertTrue(answerPrompt("ann@example.com", "", "secret"));
		idleWhenWorkerWaits();

		Credentials got = added.get(30, TimeUnit.SECONDS);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("CredentialRequestThread"))
				t.join(30000); // ends with the dismissed progress dialog
		assertEquals("ann@example.com secret", got.emailAddress + " " + got.password);
		assertEquals(2, policy.receive().size());

		got.name = null;
		ContactList remove = new ContactList();
		remove.add(got);
		policy.transmit(remove);
		assertEquals(1, accounts.getAccountsByType("com.android.exchange").length);
	}

	@Test
	public void aStatusNamingAnUnknownVpnTypeIsNoCrash() {
		motorolaPolicy();
		Bundle args = new Bundle();
		args.putString("VPN_TYPE", "IPSEC_XAUTH");
		app.sendBroadcast(new Intent("mot.app.admin.edm.ERROR_STATUS").putExtra("EXTRA_ARGS", args));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutAnEdmOnlyListingAndRemovalWork() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "unknown");
		Channel policy = new PlatformFactory(app, null).getChannel();
		assertEquals(20480, policy.getStatus());
		try {
			policy.exchange(new Credentials());
			fail();
		} catch (ApiException expected) {
		}
		accounts.addAccountExplicitly(new Account("a@x.com", "com.android.exchange"), null, null);
		accounts.addAccountExplicitly(new Account("b@gmail.com", "com.google"), null, null);
		accounts.addAccountExplicitly(new Account("c", "other"), null, null);
		ContactList listed = policy.receive();
		Credentials exchange = (Credentials) listed.getFirst().getValue();
		assertEquals("a@x.com 4 0", exchange.name + " " + exchange.type + " " + exchange.id);
		Credentials google = new Credentials();
		google.name = "b@gmail.com";
		google.type = 2;
		listed.add(google);
		policy.transmit(listed);
		assertEquals(1, accounts.getAccounts().length);
		policy.close();
		assertEquals(0, accounts.getAccounts().length);
	}

	@Test
	public void okKeepsThePromptOpenUntilTheAddressIsValidAndAPasswordGiven() {
		MDGetCredentials.MDGetCredendialsActivity dialog = Robolectric
				.buildActivity(MDGetCredentials.MDGetCredendialsActivity.class).setup().get();
		((EditText) dialog.findViewById(R.id.emailInfoEmail)).setText("not-an-address");
		((EditText) dialog.findViewById(R.id.emailInfoPassword)).setText("pw");
		dialog.findViewById(R.id.buttonOK).performClick();
		((EditText) dialog.findViewById(R.id.emailInfoEmail)).setText("ann@example.com");
		((EditText) dialog.findViewById(R.id.emailInfoPassword)).setText("");
		dialog.findViewById(R.id.buttonOK).performClick();
		assertFalse(dialog.isFinishing());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
