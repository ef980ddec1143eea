package com.renmeno.mdc.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmeno.mdc.communicator.common.BadgeView;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.communicator.common.ContactViewHolder;
import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The row of the communicator lists: what it shows and the events its gestures post; the badge. */
@RunWith(RobolectricTestRunner.class)
public class ContactRowTest {
	private final List<Object> posted = new ArrayList<>();
	private Activity activity;

	public void onEvent(Object event) {
		posted.add(event);
	}

	@Before
	public void setUp() {
		EventBus.getDefault().register(this);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void rowShowsContactAndPostsItsGestures() {
		View row = LayoutInflater.from(activity).inflate(R.layout.communicator_list_item, null);
		activity.setContentView(row, new LinearLayout.LayoutParams(300, 80));
		ContactViewHolder holder = new ContactViewHolder(row);
		holder.bind(new CommunicatorTouchObserver("dei1"), true, false, "Ann", "", new Date(), R.drawable.missed, 3, activity);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.contactNameLbl)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.contactEmailLbl).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.contactDateLbl).getVisibility());
		assertEquals("3", ((TextView) row.findViewById(R.id.contactUnreadLbl)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.contactCallButton).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.contactMessageButton).getVisibility());

		row.performClick();
		row.findViewById(R.id.contactMessageButton).performClick();
		row.findViewById(R.id.contactCallButton).performClick();
		row.layout(0, 0, 300, 80);
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 40, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 40, 0));

		assertEquals(4, posted.size());
		assertOpens(posted.get(0), "dei1", false);
		assertOpens(posted.get(1), "dei1", true);
		assertEquals("dei1", ((CommunicatorTouchObserver.CallInitEvent) posted.get(2)).user);
		assertOpens(posted.get(3), "dei1", true);
	}

	private static void assertOpens(Object event, String contact, boolean messagesOnly) {
		CommunicatorTouchObserver.HistoryInitEvent init = (CommunicatorTouchObserver.HistoryInitEvent) event;
		assertEquals(contact, init.contact);
		assertEquals(messagesOnly, init.fromSwipe);
	}

	@Test
	public void badgeSitsOnItsTargetAndShowsOnlyWhenAsked() {
		LinearLayout layout = new LinearLayout(activity);
		Button button = new Button(activity);
		layout.addView(button);
		activity.setContentView(layout);
		BadgeView badge = new BadgeView(activity, button);
		assertEquals(View.GONE, badge.getVisibility());
		assertTrue(layout.getChildAt(0) == button.getParent() && badge.getParent() == button.getParent());
		badge.setText("4");
		badge.show();
		assertEquals(View.VISIBLE, badge.getVisibility());
		badge.hide();
		assertEquals(View.GONE, badge.getVisibility());
	}
}
