package com.renmeno.mdc.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the app under Robolectric: it creates the services the app starts, starts
 * the activities it starts (one task, the last on top), fires its alarms when due and idles the
 * main looper, with the app's clock following the run. Each time the screen changes it prints the
 * screen's visible texts and saves a PNG of the window (where native graphics load).
 */
final class Host {
	private static final long STEP = 50;
	private final Application app;
	private final File shots;
	private final String pin;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private boolean typed;
	private int startId;
	private int screen;
	private String shown = "";
	private boolean pngs = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;

	Host(Application app, File shots, String pin) {
		this.app = app;
		this.shots = shots;
		this.pin = pin;
		shots.mkdirs();
	}

	void run(long millis) throws Exception {
		for (long t = 0; t < millis; t += STEP) {
			Thread.sleep(STEP);
			step();
		}
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		// starts made while others are handled come first, within the same step, as the system
		// would start them at once
		for (int round = 0; round < 20; round++) {
			while (startComponents()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			finishActivities();
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(app).peekNextStartedActivity() == null && shadowOf(app).peekNextStartedService() == null) {
				break;
			}
		}
		fireAlarms();
		shadowOf(Looper.getMainLooper()).idle();
		report();
		typePin();
	}

	/** Handles the starts and stops the app asked for; false when there were none. */
	private boolean startComponents() {
		// the shadow hands out the latest start first: replay them in the order they were made
		Intent i;
		LinkedList<Intent> services = new LinkedList<>();
		LinkedList<Intent> activities = new LinkedList<>();
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			services.addFirst(i);
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			activities.addFirst(i);
		}
		boolean any = !services.isEmpty() || !activities.isEmpty();
		for (Intent s : services) {
			startService(s);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			stop(i.getComponent().getClassName());
		}
		for (String name : new ArrayList<>(this.services.keySet())) {
			if (shadowOf(this.services.get(name).get()).isStoppedBySelf()) {
				stop(name);
			}
		}
		for (Intent a : activities) {
			startActivity(a);
		}
		return any;
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			System.out.println("START service " + name);
			c = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create();
			services.put(name, c);
		} else {
			c.withIntent(intent);
		}
		c.startCommand(0, ++startId);
	}

	private void stop(String name) {
		ServiceController<? extends Service> c = services.remove(name);
		if (c != null) {
			System.out.println("START service stopped " + name);
			c.destroy();
		}
	}

	void startActivity(Intent intent) {
		ActivityInfo info = resolve(intent);
		if (info == null) {
			System.out.println("START outside the app: " + intent);
			return;
		}
		ActivityController<? extends Activity> top = top();
		if (top != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				&& top.get().getClass().getName().equals(info.name)) {
			top.newIntent(intent);
			report();
			return;
		}
		if (top != null) {
			top.pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(load(info.name).asSubclass(Activity.class), intent);
		stack.add(c);
		c.setup();
		report();
	}

	private ActivityInfo resolve(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
				return null;
			}
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
			if (info.targetActivity != null) {
				info.name = info.targetActivity;
			}
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	private void finishActivities() {
		boolean topGone = false;
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (c.get().isFinishing()) {
				System.out.println("START finished " + c.get().getClass().getName());
				if (k == stack.size() - 1) {
					c.pause();
					topGone = true;
				}
				c.stop().destroy();
				stack.remove(k);
			}
		}
		if (topGone && top() != null) {
			top().restart().resume();
		}
	}

	private void fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
			if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				System.out.println("START alarm fired: " + a.operation);
				alarms.fireAlarm(a);
			}
		}
	}

	/** Types the start command's PIN into the first PIN page shown and submits it. */
	private void typePin() {
		ActivityController<? extends Activity> top = top();
		if (pin.isEmpty() || typed || top == null) {
			return;
		}
		View field = top.get().findViewById(R.id.editTextPinCodeInput);
		if (field instanceof EditText && field.isShown()) {
			typed = true;
			System.out.println("START typing the PIN " + pin);
			((EditText) field).setText(pin);
			top.get().findViewById(R.id.buttonLogin).performClick();
		}
	}

	private void report() {
		ActivityController<? extends Activity> top = top();
		if (top == null) {
			return;
		}
		StringBuilder texts = new StringBuilder();
		texts(top.get().getWindow().getDecorView(), texts);
		for (Dialog d : dialogs(top.get())) {
			texts.append("  [dialog]\n");
			{
				texts(d.getWindow().getDecorView(), texts);
			}
		}
		String now = top.get().getClass().getSimpleName() + "\n" + texts;
		if (!now.equals(shown)) {
			shown = now;
			screen++;
			System.out.println("SCREEN " + screen + " " + now);
			png(top.get());
		}
	}

	/** The dialogs showing over that activity (or over no activity). */
	private static List<Dialog> dialogs(Activity top) {
		List<Dialog> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && (c == top || !(c instanceof Activity))) {
				l.add(d);
			}
		}
		return l;
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) {
				out.append("  ").append(s.toString().replace('\n', ' ')).append(t.isEnabled() ? "" : "  (disabled)").append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	private void png(Activity a) {
		if (!pngs) {
			return;
		}
		try {
			View root = a.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			root.draw(canvas);
			for (Dialog d : dialogs(a)) {
				{
					View dv = d.getWindow().getDecorView();
					canvas.drawColor(0x99000000);
					canvas.save();
					canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
					dv.draw(canvas);
					canvas.restore();
				}
			}
			File f = new File(shots, String.format("%02d-%s.png", screen, a.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(f)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  (window saved as " + f + ")");
		} catch (Throwable t) {
			pngs = false;
			System.out.println("  (no PNG here: " + t + ")");
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void close() {
		for (int k = stack.size() - 1; k >= 0; k--) {
			try {
				stack.get(k).pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
	}
}
