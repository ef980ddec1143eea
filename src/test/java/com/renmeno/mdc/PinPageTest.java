package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the enrolment page against the hub and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PinPageTest {
	private App a;
	private PinCodeActivity page;

	@Before
	public void setUp() throws Exception {
		a = new App();
		a.write("pins.txt", "4711\n");
		a.write("users.txt", "ann corp s3cret\n");
		a.startService();
		page = Robolectric.buildActivity(PinCodeActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	private void submit(String pin) throws Exception {
		page.pinInput.setText(pin);
		page.loginButton.performClick();
	}

	@Test
	public void aKnownPinEnrolsAndClosesThePage() throws Exception {
		submit("4711");
		App.await(() -> page.isFinishing());
		assertTrue(page.unlocked);
		assertTrue(MDService.getInstance().getManager().hasUuid());
	}

	@Test
	public void aPageCoveredByAnotherStillClosesWhenTheLoginSucceeds() throws Exception {
		PinCodeActivity covered = Robolectric.buildActivity(PinCodeActivity.class).setup().pause().stop().get();
		submit("4711");
		App.await(() -> covered.isFinishing() && page.isFinishing());
	}

	@Test
	public void anUnknownPinShowsTheServersErrorAndAllowsAnotherTry() throws Exception {
		submit("1234");
		App.await(() -> page.loginButton.getProgress() == -1);
		assertEquals("unknown PIN or account", page.loginButton.getText().toString());
		assertTrue(page.loginButton.isClickable());
		assertFalse(page.isFinishing());
		// leaving the page before it is unlocked brings it back
		shadowOf(page).getNextStartedActivity();
		Robolectric.buildActivity(PinCodeActivity.class).setup().pause().stop();
		assertEquals(PinCodeActivity.class.getName(), shadowOf(a.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void credentialsEnrolAndEmptyFieldsAreMarked() throws Exception {
		page.advancedCheckBox.setChecked(true);
		page.userInput.setText("ann");
		page.loginButton.performClick();
		assertEquals(Color.RED, ((ColorDrawable) page.domainInput.getBackground()).getColor());
		assertFalse(MDService.getInstance().getManager().isBusy());
		page.domainInput.setText("corp");
		page.passwordInput.setText("s3cret");
		page.loginButton.performClick();
		App.await(() -> page.isFinishing());
		assertTrue(MDService.getInstance().getManager().hasUuid());
	}
}
