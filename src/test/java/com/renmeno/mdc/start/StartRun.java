package com.renmeno.mdc.start;

import android.app.Application;
import android.content.Intent;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.mdc.support.R;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.w3c.dom.Document;

import standin.ManagementServer;

/**
 * The app as a user starts it: the stand-in management server on the port raw/config.xml names,
 * then the manifest's launcher intent, with the host's part done by Host until start.seconds
 * have passed. A PIN given as start.pin is made known to the server and typed into the PIN page
 * (or, with start.provision=true, provisioned as the app's pincode.txt).
 * Not a test (its name matches no surefire pattern): StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
	@Test
	public void run() throws Exception {
		String pin = property("start.pin", "");
		boolean provision = Boolean.parseBoolean(property("start.provision", "false"));
		File out = new File(System.getProperty("start.out", "target/start"));
		Application app = RuntimeEnvironment.getApplication();
		Document config = XmlDocumentParser.parseStream(app.getResources().openRawResource(R.raw.config));
		URI url = URI.create(config.getElementsByTagName("server").item(0).getTextContent().trim());
		ManagementServer server = ManagementServer.start(url.getPort(), new File(out, "standin"));
		System.out.println("START management server on " + url + ", data in " + server.dataDir);
		if (pin.length() > 0) {
			File pins = new File(server.dataDir, "pins.txt");
			List<String> known = pins.isFile() ? Files.readAllLines(pins.toPath()) : new ArrayList<>();
			if (known.stream().noneMatch(l -> l.trim().split("\\s+")[0].equals(pin))) {
				known.add(pin);
				Files.write(pins.toPath(), known);
			}
			if (provision) {
				Files.write(new File(new AdminRemovalHandler(app).getDataDir(), "pincode.txt").toPath(),
						pin.getBytes(StandardCharsets.UTF_8));
			}
		}
		Host host = new Host(app, new File(out, "screens"), provision ? "" : pin);
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("START launcher intent " + launch.getComponent().flattenToShortString());
			host.startActivity(launch);
			host.run(Long.parseLong(property("start.seconds", "20")) * 1000);
		} finally {
			host.close();
			server.stop();
		}
	}

	/** A -D value of the start command; one the command line left unset comes as "${name}". */
	private static String property(String name, String otherwise) {
		String v = System.getProperty(name, otherwise).trim();
		return v.startsWith("${") ? otherwise : v;
	}
}
