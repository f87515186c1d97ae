package jp.ac.tordedor.ec.entity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import jp.ac.tordedor.ec.Jvm;
import jp.ac.tordedor.ec.Jvm.Out;
import jp.ac.tordedor.ec.Main;

import org.junit.Rule;
import org.junit.Test;

/**
 * The mains of TestEntity and ButtonEntity, each in its own JVM with a display
 * (DISPLAY, else an Xvfb the test starts), on their fixed ports (SIP 5060, DHT 3997 and 3998).
 */
public class EntityMainsTest {

	@Rule
	public Jvm jvm = new Jvm();

	@Test(timeout = 60000)
	public void testEntitySendsTheLineItReadsToTheEntityFoundUnderTest() throws Exception {
		jvm.useDisplay();
		// TestEntity reads its stdin, so the line is sent only after the DHT is up.
		Out out = jvm.start("", TestEntity.class.getName());
		out.await("A DHT object initialized.");
		out.send("a line from stdin");
		assertTrue(out.toString(), out.await("Receive :").contains("Receive :a line from stdin\n"));
	}

	/**
	 * ButtonEntity on an interface whose address is not the host name's (when there is
	 * one); a Main that joins its DHT holds two TestEntity entities.
	 */
	@Test(timeout = 60000)
	public void buttonEntitySendsTheFieldToEveryEntityFoundUnderTest() throws Exception {
		String name = "lo";
		InetAddress address = InetAddress.getLocalHost();
		// The last interface that is up and whose first IPv4 address differs from the host name's
		// address wins; with none, it stays lo and the host address.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address) {
					if (ni.isUp() && !a.equals(InetAddress.getLocalHost())) {
						name = ni.getName();
						address = a;
					}
					// Only the first IPv4 address of each interface is looked at, whether or not
					// it was taken.
					break;
				}
			}
		}
		jvm.useDisplay();
		Out button = jvm.start("", ButtonPress.class.getName(), name);
		button.await("A DHT object initialized.");
		// SIP listens where the entities' URIs point
		try {
			// Binding succeeds only if nothing holds the port, so the BindException shows that the
			// button entity's SIP socket is listening there.
			new DatagramSocket(new InetSocketAddress(address, 5060)).close();
			fail("nothing on " + address + ":5060\n" + button);
		} catch (BindException e) {
		}
		String entity = "<entity class=\"" + TestEntity.class.getName() + "\" name=\"T%d\" type=\"SENSOR\"/>";
		Out main = jvm.start(String.format(entity, 1) + String.format(entity, 2), Main.class.getName(),
				"127.0.0.1", "3998", "" + Jvm.port(), "" + Jvm.port());
		// Both entities are added by then, so the press reaches two.
		main.await("add T2\n");
		Thread.sleep(1000);
		button.send("pressed");
		String out = main.await(0, "Receive :pressed\n", 2);
		// The -1 limit keeps the trailing empty piece, so the number of pieces minus one counts
		// every occurrence, here one per TestEntity.
		assertEquals(out, 2, out.split("Receive :pressed\n", -1).length - 1);
	}
}
