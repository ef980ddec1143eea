package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renmeno.clientAPI.PasswordPolicy;
import com.renmeno.clientAPI.PasswordPolicyStore;
import com.renmeno.mdc.MDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: the password policy and device admin, as PlatformFactory.getPasswordPolicy() gives them. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ShadowApplication shadowApp = shadowOf(app);

	private static PasswordPolicy policy() {
		PasswordPolicy p = new PasswordPolicy();
		p.minLength = 6;
		p.complex = true;
		p.historyLength = 3;
		p.expiration = 86400000L;
		p.maxAttempts = 5;
		p.lockTime = 30000;
		p.encryption = true;
		return p;
	}

	@Test
	public void policyAsksForTheAdminThenAppliesItAndAsksForANewPassword() throws Exception {
		PlatformFactory platform = new PlatformFactory(app, null);
		PasswordPolicyStore store = platform.getPasswordPolicy();
		ComponentName admin = platform.getAdminComponent();

		store.save(policy());
		Intent prompt = shadowApp.getNextStartedActivity();
		assertEquals("com.renmeno.mdc.MDActivity", prompt.getComponent().getClassName());
		assertEquals(4, prompt.getIntExtra("type", 0));

		store.load();
		Intent request = shadowApp.getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(dpm).setActivePasswordSufficient(false);
		store.load();
		assertEquals(policy(), store.getPolicy());
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowApp.getNextStartedActivity().getAction());
	}

	@Test
	public void aPolicySentBeforeTheAdminIsInForceOnceItIsActivatedAfterARestart() throws Exception {
		new PlatformFactory(app, null).getPasswordPolicy().save(policy());
		PlatformFactory restarted = new PlatformFactory(app, null);
		ReflectionHelpers.setStaticField(MDService.class, "instance", null);
		ReflectionHelpers.setStaticField(MDService.class, "enterpriseManager", restarted);
		shadowOf(dpm).setActiveAdmin(restarted.getAdminComponent());
		shadowOf(dpm).setActivePasswordSufficient(false);
		shadowApp.clearNextStartedActivities();
		new DeviceAdmin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		ReflectionHelpers.setStaticField(MDService.class, "enterpriseManager", null);
		assertEquals(policy(), restarted.getPasswordPolicy().getPolicy());
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowApp.getNextStartedActivity().getAction());
	}

	@Test
	public void aCancelledOrRemovedAdminShowsAPendingPolicyAgain() throws Exception {
		PlatformFactory platform = new PlatformFactory(app, null);
		platform.getPasswordPolicy();
		app.sendBroadcast(new Intent(APasswordPolicy.class.getName()).putExtra("type", 10000));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowApp.getNextStartedActivity());

		platform.getPasswordPolicy().save(policy());
		shadowApp.clearNextStartedActivities();
		app.sendBroadcast(new Intent(APasswordPolicy.class.getName()).putExtra("type", 10000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, shadowApp.getNextStartedActivity().getIntExtra("type", 0));
	}

	@Test
	public void passwordChangeIsAskedOnlyWhenForcedOrInsufficient() throws Exception {
		PlatformFactory platform = new PlatformFactory(app, null);
		shadowOf(dpm).setActiveAdmin(platform.getAdminComponent());
		shadowOf(dpm).setActivePasswordSufficient(true);
		platform.getPasswordPolicy().enforcePasswordChange(false);
		assertNull(shadowApp.getNextStartedActivity());
		platform.getPasswordPolicy().enforcePasswordChange(true);
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowApp.getNextStartedActivity().getAction());
	}

	@Test
	public void adminRemovalLocksOrWipesAsTheSecurityPolicySetAndDisablingAsksAgain() throws Exception {
		PlatformFactory platform = new PlatformFactory(app, null);
		ReflectionHelpers.setStaticField(MDService.class, "instance", Robolectric.buildService(MDService.class).get());
		ReflectionHelpers.setStaticField(MDService.class, "enterpriseManager", platform);
		shadowOf(dpm).setActiveAdmin(platform.getAdminComponent());
		DeviceAdmin admin = new DeviceAdmin();
		Intent disableRequested = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);

		platform.getPreferences().setOption(false, "1357");
		admin.onReceive(app, disableRequested);
		assertEquals("1357", shadowOf(dpm).getLastSetPassword());
		platform.getPreferences().setOption(true, null);
		admin.onReceive(app, disableRequested);
		assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

		admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowApp.getNextStartedActivity().getAction());

		platform.getPasswordPolicy().save(policy());
		shadowApp.clearNextStartedActivities();
		dpm.removeActiveAdmin(platform.getAdminComponent());
		admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MDService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(4, shadowApp.getNextStartedActivity().getIntExtra("type", 0));
	}
}
