package dalneFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one server for the class, since its ports are fixed; the tests run in name order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class dalneFen_2Test {

	static volatile dalneFen_2 server = null;
	static Peer device, firstSurface, secondSurface;

	// a device or a surface, talking to the server by lines
	static class Peer {
		Socket socket = null;
		PrintWriter out;
		BufferedReader in;

		Peer(int port) throws Exception {
			while (socket == null) {
				try {
					socket = new Socket("localhost", port);
				} catch (ConnectException e) {
					Thread.sleep(10);
				}
			}
			socket.setSoTimeout(1000);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}

		// no line reaches this peer within the socket's timeout
		void assertSilent() throws Exception {
			try {
				fail("unexpected line: " + in.readLine());
			} catch (SocketTimeoutException e) {
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// as main does: the constructor returns once the device is connected
		new Thread(() -> server = new dalneFen_2()).start();
		device = new Peer(1900);
		while (server == null)
			Thread.sleep(10);
		// a line before any surface has connected goes nowhere, and the relay goes on
		device.out.println("early");
		Thread.sleep(500);
		firstSurface = new Peer(1901);
		secondSurface = new Peer(1901);
		while (server.currentSurfacesOut.size() < 2)
			Thread.sleep(10);
	}

	@Test
	public void test1DeviceLineReachesFirstSurfaceOnly() throws Exception {
		device.out.println("toSurface");
		assertEquals("toSurface", firstSurface.in.readLine());
		secondSurface.assertSilent();
	}

	@Test
	public void test2CurrentSurfaceLineReachesDeviceOnce() throws Exception {
		secondSurface.out.println("fromTwo");
		firstSurface.out.println("hello");
		assertEquals("hello", device.in.readLine());
		device.assertSilent();
	}

	@Test
	public void test3AnnouncedDataSpaceReachesDevice() throws Exception {
		firstSurface.out.println("startSending\nsurfaceA\nspace1\nspace2\nendSendVal");
		assertEquals("space1", device.in.readLine());
		assertEquals("space2", device.in.readLine());
		device.assertSilent();
		assertTrue(server.surfacesNames.contains("surfaceA"));
	}

	@Test
	public void test4ClosedSurfaceSendsNothingAndItsThreadEnds() throws Exception {
		secondSurface.socket.close();
		device.assertSilent();
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof dalneFen_2.fromSurfaceToPublisherDevice surface && surface.surfaceID == 1));
	}

	@Test
	public void test5ClosedDeviceSendsNothingAndItsThreadEnds() throws Exception {
		device.socket.close();
		firstSurface.assertSilent();
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof dalneFen_2.fromPublisherDeviceToSurfaces));
	}
}
