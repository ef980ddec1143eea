package com.renmeno.android.lib;

import static org.junit.Assert.assertTrue;

import com.renmeno.android.lib.common.ConnectionState;
import com.renmeno.mdc.MDService;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the hub's Options (DeviceController): the question dialog and the wake lock between syncs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
	private final DeviceController options = new DeviceController(Robolectric.buildService(MDService.class).get(),
			RuntimeEnvironment.getApplication());

	@Test
	public void anAnswerGivenBeforeTheAskingThreadWaitsIsKept() throws Exception {
		ConnectionState dialog = ConnectionState.getInstance();
		FutureTask<Boolean> asked = new FutureTask<>(() -> options.isSet("allow?"));
		Thread t = new Thread(asked);
		synchronized (dialog) {
			t.start();
			while (t.getState() != Thread.State.BLOCKED) Thread.sleep(5); // the dialog is shown, no wait yet
			dialog.setResult(1);
			dialog.notifyAll();
		}
		assertTrue(asked.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void aDelayWithoutTheWakeLockHeldStillSetsTheAlarm() {
		options.setDelay(1000);
		assertTrue(options.alarmIntent != null);
	}
}
