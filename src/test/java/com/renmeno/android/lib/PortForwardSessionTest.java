package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.clientAPI.Session;
import com.renmeno.error.ApiException;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The forwarding session on trilead-ssh2 against an SSH server in this process. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardSessionTest {

	/** A server with the key exchange and host key that trilead-ssh2 speaks, for user "ab", password "pw". */
	private static SshServer sshServer() throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((user, password, s) -> user.equals("ab") && password.equals("pw"));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		return sshd;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The forward's listening socket goes once its accepting thread has left. */
	private static boolean refusesSoon(int port) throws InterruptedException {
		for (int i = 0; i < 600; i++, Thread.sleep(50)) {
			try {
				new Socket("127.0.0.1", port).close();
			} catch (IOException refused) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logsInAsTheGivenUserAndClosesForwardsAndTheConnection() throws Exception {
		SshServer sshd = sshServer();
		try (ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String password = Base64.getEncoder().encodeToString("pw".getBytes());
			Session session = new PlatformFactory(RuntimeEnvironment.getApplication(), null).getConnectionFactory().create("127.0.0.1", sshd.getPort(), "a-b@example.com", password);

			// the session's login, as create made it, on a connection to the server
			Connection connection = new Connection("127.0.0.1", sshd.getPort());
			connection.connect();
			assertTrue(connection.authenticateWithPassword(ReflectionHelpers.getField(session, "user"),
					new String((char[]) ReflectionHelpers.getField(session, "password"))));
			ReflectionHelpers.setField(session, "connection", connection);

			int local = freePort();
			LocalPortForwarder forward = connection.createLocalPortForwarder(local, "127.0.0.1", target.getLocalPort());
			new Socket("127.0.0.1", local).getOutputStream().write('x');
			assertEquals('x', target.accept().getInputStream().read());

			session.send(forward);
			assertTrue("forward still open", refusesSoon(local));
			session.start();
			try {
				connection.createLocalPortForwarder(freePort(), "127.0.0.1", target.getLocalPort());
				fail("connection still open");
			} catch (IOException | IllegalStateException expected) {
			}
		} finally {
			sshd.stop();
		}
	}

	@Test(expected = ApiException.class)
	public void sendTakesOnlyAPortForwarder() throws Exception {
		new PortForwardFactory().create("h", 22, "u@h", "cHc=").send("x");
	}
}
