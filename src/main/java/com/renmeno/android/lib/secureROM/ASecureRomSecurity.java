/*
 * Applies device policies through the system manager held by RenmenoManagerHolder, keeping each
 * last requested value in a field so that applySecurityConditions can replay them all when the
 * security condition changes. Most setters store their value and then send it through resolveFlag
 * or stateUnderCondition, which take account of securityCondition and conditionMet. Many manager
 * calls are made only when the manager reports an API version above 1. On such ROMs the
 * constructor also registers SecurityReceiver for mic and USB approval broadcasts and NFC state
 * changes, and UsbDisconnectReceiver for USB detach and power loss. The open approval dialogs are
 * tracked in pendingMicDialog and pendingUsbDialog.
 */
package com.renmeno.android.lib.secureROM;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.renmeno.android.lib.APasswordPolicy;
import com.renmeno.android.lib.ASecurity;
import com.renmeno.android.lib.MotorolaEDM;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.sync.AppConfig;

import java.lang.reflect.Method;
import java.util.Collections;

public class ASecureRomSecurity extends ASecurity
{

	/**
	 * Last requested values, which applySecurityConditions pushes back through their setters; a
	 * value that was never set is replayed with its initial value.
	 */
	private boolean smsEnabled = true;
	private boolean smsTypePolicy1 = true;
	private boolean smsTypePolicy2 = true;
	private boolean smsTypePolicy0 = true;
	private boolean mobileEnabled = true;
	private boolean voiceEnabled = true;
	private int appInstallState = 1;
	private int usbState = 1;

	private boolean usbConnectionType0 = true;
	private boolean usbConnectionType1 = true;
	private boolean usbConnectionType2 = true;
	private int micState = 1;

	/**
	 * Package-visible so that SecurityReceiver and the dialog listeners can reach the manager.
	 */
	RenmenoManagerHolder apiHolder;

	@SuppressLint("InlinedApi")
	public ASecureRomSecurity(Context context, APasswordPolicy passwordPolicy, MotorolaEDM edm, RenmenoManagerHolder apiHolder)
	{
		super(context, passwordPolicy, edm);
		this.apiHolder = apiHolder;

		// Only managers reporting a version above 1 get the mic setup and the receivers, so on
		// version 1 no approval or NFC broadcasts are listened for.
		if (apiHolder.getApiVersion() > 1)
		{
			apiHolder.getManager().setConferenceAudibleReminderInterval(3000);
			apiHolder.getManager().setConferenceAudibleReminderPolicy(false);
			apiHolder.getManager().setMicAudibleReminder(false);
			apiHolder.getManager().initializeBeepingThread();
			// Whitelists this app's own package for the mic and then turns the mic on; setRate
			// changes that status later.
			apiHolder.getManager().setMicWhitelist(Collections.singletonList(context.getPackageName()));
			apiHolder.getManager().setMicStatus(true);

			IntentFilter micUserApprovalFilter = new IntentFilter();
			micUserApprovalFilter.addAction("renmeno.mic.user.approval.request");
			micUserApprovalFilter.addAction("renmeno.mic.user.approval.cancel_request");
			micUserApprovalFilter.addAction("renmeno.usb.user.approval.request");
			micUserApprovalFilter.addAction("renmeno.usb.user.approval.cancel_request");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				// Field initializers, including the receivers declared further down, run before
				// this constructor body, so the receivers are never null here. This registration
				// has no permission and lets NFC be turned off again whenever it comes back on.
				this.context.registerReceiver(micApprovalReceiver, new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED"));
			}
			// only the ROM's system service may ask for an approval or cancel one
			this.context.registerReceiver(micApprovalReceiver, micUserApprovalFilter, "com.renmeno.mdc.permission.USER_APPROVAL", null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
				usbFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
				this.context.registerReceiver(usbEventReceiver, usbFilter);
			}
		}

		// Passing false stores nfcEnabled as false and turns NFC off at once unless there is a
		// security condition that is unmet; a failure is dropped so construction always completes.
		try
		{
			setAppInstallDisabled(false);
		}
		catch (ApiException e)
		{
			// ignored
		}
	}

	@Override
	public final void setHost(String value)
	{
		// The value becomes the global password, which SecurityReceiver reads back as the password
		// for the USB dialog.
		apiHolder.getManager().setGlobalPassword(value);
	}

	@Override
	public final void setLabel(int value, String password)
	{
		wifiPolicy = value;

		// On version above 1 the manager switches wifi directly, on for any policy but 0, and only
		// policy 2 continues to the base class; on version 1 the base class handles every value.
		if (apiHolder.getApiVersion() > 1)
		{
			if (securityCondition == null || conditionMet)
				apiHolder.getManager().setWifiEnabled(wifiPolicy != 0);

			if (wifiPolicy != 2)
				return;
		}
		super.setLabel(value, password);
	}

	@Override
	public final void setTag(int value, String password)
	{
		bluetoothPolicy = value;

		// Bluetooth is turned on for any policy but 0, except under an unmet condition; only
		// policy 2 also goes to the base class, so for example policy 1 enables bluetooth and
		// returns.
		if (securityCondition == null || conditionMet)
			apiHolder.getManager().setBluetoothEnabled(bluetoothPolicy != 0);

		if (bluetoothPolicy == 2)
		{
			super.setTag(value, password);
		}
	}

	@Override
	public final void setEncrypted(boolean enabled)
	{
		smsEnabled = enabled;
		apiHolder.getManager().setSmsEnabled(resolveFlag(enabled));
	}

	@Override
	public final void setReadReceipts(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			smsTypePolicy1 = enabled;
			// The manager's type policy is the inverse of the flag: an allowed type sends 0 and a
			// blocked one sends 1. Types 1, 2 and 0 belong to setReadReceipts, setAutoSync and
			// setBackground.
			apiHolder.getManager().setSmsTypePolicy(1, resolveFlag(enabled) ? 0 : 1);
		}
	}

	@Override
	public final void setAutoSync(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			smsTypePolicy2 = enabled;
			apiHolder.getManager().setSmsTypePolicy(2, resolveFlag(enabled) ? 0 : 1);
		}
	}

	@Override
	public final void setBackground(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			smsTypePolicy0 = enabled;
			apiHolder.getManager().setSmsTypePolicy(0, resolveFlag(enabled) ? 0 : 1);
		}
	}

	@Override
	public final void setAutoUpdate(boolean enabled)
	{
		mobileEnabled = enabled;
		apiHolder.getManager().setMobileEnabled(resolveFlag(enabled));
	}

	@Override
	public final void setCallRecording(boolean enabled)
	{
		voiceEnabled = enabled;
		apiHolder.getManager().setVoiceEnabled(resolveFlag(enabled));
	}

	@Override
	public final void setInterval(int value)
	{
		appInstallState = value;
		// The stored field keeps the requested value while stateUnderCondition may change what is
		// sent, so a later replay sends the requested state again.
		apiHolder.getManager().setAppInstallState(stateUnderCondition(value));
	}

	@Override
	public final void setLimit(int value)
	{
		usbState = value;
		apiHolder.getManager().setUsbState(stateUnderCondition(value));
	}

	@Override
	public final void setLocation(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			usbConnectionType0 = enabled;
			// Connection types 0, 1 and 2 are driven by setLocation, setCamera and setMicrophone.
			apiHolder.getManager().setUsbConnectionTypeStatus(0, resolveFlag(enabled));
		}
	}

	@Override
	public final void setCamera(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			usbConnectionType1 = enabled;
			apiHolder.getManager().setUsbConnectionTypeStatus(1, resolveFlag(enabled));
		}
	}

	@Override
	public final void setMicrophone(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			usbConnectionType2 = enabled;
			apiHolder.getManager().setUsbConnectionTypeStatus(2, resolveFlag(enabled));
		}
	}

	@Override
	public final void setPriority(int value)
	{
		if (apiHolder.getApiVersion() > 1)
			apiHolder.getManager().setConferenceCallsPolicy(value);
	}

	@Override
	public final void setRate(int value)
	{
		if (apiHolder.getApiVersion() > 1)
		{
			// States 0 and 2 leave the mic on and any other value turns it off; only 2 also
			// requires user approval, which arrives as the broadcast SecurityReceiver shows as a
			// dialog. For example, 2 gives status true and approval true, and 1 gives false and
			// false.
			micState = value;
			apiHolder.getManager().setMicStatus(micState == 0 || micState == 2);
			apiHolder.getManager().setMicRequiresUserApproval(micState == 2);
		}
	}

	@Override
	public final void setSmsLogging(boolean enabled)
	{
		if (apiHolder.getApiVersion() > 1)
			apiHolder.getManager().setMicSingleUser(enabled);
	}

	private BroadcastReceiver micApprovalReceiver = new SecurityReceiver(this);
	/**
	 * Set by SecurityReceiver while a mic approval dialog is showing; cleared by the mic listeners
	 * or by a cancel broadcast.
	 */
	MessageDialog pendingMicDialog;

	/**
	 * False means NFC must stay off; SecurityReceiver checks it on every adapter state change.
	 */
	boolean nfcEnabled = true;
	private BroadcastReceiver usbEventReceiver = new UsbDisconnectReceiver(this);

	@Override
	public final void setAppInstallDisabled(boolean value) throws ApiException
	{
		try
		{
			// The flag is stored before the check, so the receiver and the replay see it even when
			// an unmet condition blocks disabling now; true never turns NFC back on here.
			nfcEnabled = value;

			if ((securityCondition == null || conditionMet) && !nfcEnabled)
			{
				disableNfc();
			}
		}
		catch (Exception e)
		{
			Logger.fatal("setNfc", e);
			throw new ApiException(e);
		}
	}

	@Override
	public final int getPort()
	{
		// ORs bit 0x400 into the base class's value.
		return super.getPort() | 0x400;
	}

	@Override
	protected final void applySecurityConditions()
	{
		super.applySecurityConditions();

		// The replay runs only when a condition exists, so each setter re-evaluates the stored
		// value against the new conditionMet. setAppInstallDisabled comes last and is the only
		// call here that declares ApiException, so its failure is logged after every other step
		// has run.
		if (securityCondition != null)
		{
			try
			{
				setEncrypted(smsEnabled);
				setReadReceipts(smsTypePolicy1);
				setAutoSync(smsTypePolicy2);
				setBackground(smsTypePolicy0);
				setAutoUpdate(mobileEnabled);
				setCallRecording(voiceEnabled);
				setInterval(appInstallState);
				setLimit(usbState);
				setLocation(usbConnectionType0);
				setCamera(usbConnectionType1);
				setMicrophone(usbConnectionType2);
				setAppInstallDisabled(nfcEnabled);
			}
			catch (ApiException e)
			{
				Logger.warning("handleSecurityCondition", e);
			}
		}
	}

	private int stateUnderCondition(int value)
	{
		// while the security condition is unmet, anything but state 2 becomes state 1
		if (securityCondition != null && !conditionMet)
		{
			// For example, 0 becomes 1 and 2 stays 2; with no condition, or a met one, the value
			// passes through unchanged.
			value = value == 2 ? 2 : 1;
		}

		return value;
	}

	MessageDialog pendingUsbDialog;

	/**
	 * A non-null password shows one input that UsbApproveListener checks against it, while null
	 * hides the input so that Allow approves directly. TYPE_SYSTEM_ALERT lets the dialog open from
	 * a receiver's context, which is not an activity.
	 */
	public final MessageDialog showUsbDialog(Context context, String password)
	{
		MessageDialog messageDialog = new MessageDialog(context);
		messageDialog.detailView.setVisibility(View.GONE);
		messageDialog.secondPasswordInput.setVisibility(View.GONE);
		messageDialog.titleView.setText(AppConfig.getInstance().usbApprovalTitle);

		if (password != null)
			messageDialog.firstPasswordInput.setHint(AppConfig.getInstance().passwordHint);
		else
			messageDialog.firstPasswordInput.setVisibility(View.GONE);

		messageDialog.primaryButton.setText(AppConfig.getInstance().allowText);
		messageDialog.primaryButton.setOnClickListener(new UsbApproveListener(this, password, messageDialog));

		messageDialog.cancelButton.setText(AppConfig.getInstance().denyText);
		messageDialog.cancelButton.setOnClickListener(new UsbDenyListener(this, messageDialog));

		messageDialog.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		messageDialog.dialog.show();

		return messageDialog;
	}

	// turns NFC off through the adapter's hidden disable() method
	@SuppressLint("NewApi")
	final void disableNfc()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			try
			{
				// getDefaultAdapter returns null on a device without NFC; the exception that
				// follows is caught and ignored, like any failure of the reflection calls.
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

				// The method is looked up on the adapter's runtime class and made accessible,
				// because disable is not public API.
				Class nfcAdapterClass = Class.forName(nfcAdapter.getClass().getName());
				Method disableMethod = nfcAdapterClass.getDeclaredMethod("disable");

				disableMethod.setAccessible(true);
				disableMethod.invoke(nfcAdapter);
			}
			catch (Exception e)
			{
			}
		}
	}

}
