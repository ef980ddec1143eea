package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.smsHandler.ComposeSmsActivity;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 9, the SMS compose notice, and job 10, the shared dialog and its text fields. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private App a;

	@Before
	public void setUp() throws Exception {
		a = new App();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	/** Started by the system in a new process: the texts are there before the service is. */
	@Test
	public void smsComposeExplainsItselfAndCloses() throws Exception {
		for (java.lang.reflect.Field f : AppConfig.class.getDeclaredFields())
			if (f.getType() == String.class) f.set(AppConfig.getInstance(), null);
		((MDApplication) a.app).onCreate();
		ComposeSmsActivity sms = Robolectric.buildActivity(ComposeSmsActivity.class, new android.content.Intent(
				android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:+4915112345678"))).setup().get();
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.setpasswordTitle);
		assertEquals("Text messages", title.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		assertTrue(sms.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void dialogButtonsRunTheirListenerThenClose() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> clicks = new ArrayList<>();
		MessageDialog d = MessageDialog.showDialog(host, "T", "M", "Yes", v -> clicks.add("yes"), "No", null, "More", v -> clicks.add("more"));
		assertEquals(View.VISIBLE, d.neutralButton.getVisibility());
		assertEquals(View.GONE, d.firstPasswordInput.getVisibility());
		d.neutralButton.performClick();
		assertEquals("[more]", clicks.toString());
		assertFalse(d.dialog.isShowing());

		d = MessageDialog.showDialog(host, null, "M", null, null, "No", null);
		assertEquals(View.GONE, d.titleView.getVisibility());
		assertEquals(View.GONE, d.primaryButton.getVisibility());
		assertEquals(View.INVISIBLE, d.neutralButton.getVisibility());
		d.cancelButton.performClick();
		assertFalse(d.dialog.isShowing());
	}

	/** The container's password dialog, shown again with an error, shows it on its one field. */
	@Test
	public void passwordDialogShowsItsError() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MessageDialog d = SecureContainerHelper.showPasswordDialog(host, null, "Wrong password");
		assertEquals("Wrong password", String.valueOf(d.firstPasswordInput.getError()));
	}

	@Test
	public void textFieldsClearThemselves() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ClearEditText field = new ClearEditText(host, null);
		assertNull(field.getCompoundDrawables()[2]);
		field.setText("secret");
		field.layout(0, 0, 400, 80);
		long t = SystemClock.uptimeMillis();
		field.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 395, 40, 0));
		assertEquals("", field.getText().toString());
		assertNull(field.getCompoundDrawables()[2]);

		ClearableAutocompleteEditText search = new ClearableAutocompleteEditText(host, null);
		assertEquals(View.INVISIBLE, search.clearButton.getVisibility());
		search.input.setText("news");
		assertEquals(View.VISIBLE, search.clearButton.getVisibility());
		search.clearButton.performClick();
		assertEquals("", search.input.getText().toString());
		assertEquals(View.INVISIBLE, search.clearButton.getVisibility());
	}
}
