package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.reader.ReaderController;
import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.contacts.ContainerException;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the secure container pages over the server's document folder. */
@RunWith(RobolectricTestRunner.class)
public class SecureContainerTest {
	private App a;

	@Before
	public void setUp() throws Exception {
		a = new App();
		new AdminRemovalHandler(a.app).put("CONTAINER_BCRYPT_ROUNDS_STORAGE", "5");
		a.enrolled();
		a.write("site-users.txt", "user secret\n");
		a.write("site/a.pdf", "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n");
		new File(a.server.dataDir, "site/docs").mkdirs();
		a.command("<container><enabled>1</enabled><messaging>0</messaging><password>Server1!</password></container>");
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	/** Waits for the dialog with that title, fills its fields and presses its button. */
	private static Dialog answer(String title, String first, String second) throws Exception {
		App.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.setpasswordTitle) != null
					&& title.equals(((TextView) d.findViewById(R.id.setpasswordTitle)).getText().toString());
		});
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.firstPasswordInput)).setText(first);
		((TextView) d.findViewById(R.id.secondPasswordInput)).setText(second);
		d.findViewById(R.id.setPasswordButton).performClick();
		return d;
	}

	@Test
	public void passwordsAndSignInLeadToTheFilesWhichOpenAndSignOffCloses() throws Exception {
		AppConfig c = AppConfig.getInstance();
		SecureContainerActivity page = Robolectric.buildActivity(SecureContainerActivity.class,
				new Intent().putExtra("BROADCAST_HAS_BACK", false)).setup().get();
		answer(c.passwordDialogTitle, "Server1!", "");
		answer(c.changePasswordLabel, "abcdefG1", "abcdefG1");
		assertFalse("submitted, the login closes", answer(c.loginDialogTitle, "user", "secret").isShowing());
		ListView list = (ListView) page.findViewById(android.R.id.list);
		App.await(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals("docs", ((TextView) list.getChildAt(0).findViewById(R.id.secureFileName)).getText().toString());

		list.getChildAt(0).performClick();
		Intent folder = shadowOf(a.app).getNextStartedActivity();
		assertEquals("docs", folder.getStringExtra("BROADCAST_TITLE"));
		list.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent file = shadowOf(a.app).getNextStartedActivity();
		assertEquals("a.pdf", file.getStringExtra("BROADCAST_NAME"));
		SecureFileView view = Robolectric.buildActivity(SecureFileView.class, file).setup().get();
		ViewGroup content = (ViewGroup) view.findViewById(android.R.id.content);
		App.await(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof ReaderController);

		shadowOf(page).clickMenuItem(4);
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		try {
			MDService.getInstance().getManager().getContainer().fetchListing(null, null, null);
			fail("signed off");
		} catch (ContainerException e) {
			assertEquals(3, e.getErrorCode());
		}
	}
}
