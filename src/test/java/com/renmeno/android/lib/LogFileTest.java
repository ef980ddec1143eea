package com.renmeno.android.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renmeno.location.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogFileTest {

	@Test
	public void writesLinesAtAndAboveTheLevel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Logger.getInstance().init(new LogFile(app, "test.log"), "1.2.3");
		Logger.setLevel(2);
		Logger.info("below the level");
		Logger.warning("at the level");
		Logger.error("above the level");
		String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "test.log").toPath()));
		assertTrue(text.contains("LOG INITIALIZED - 1.2.3"));
		assertTrue(text.contains("at the level"));
		assertTrue(text.contains("above the level"));
		assertFalse(text.contains("below the level"));
	}
}
