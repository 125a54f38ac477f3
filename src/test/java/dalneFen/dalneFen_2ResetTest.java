package dalneFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// a server of its own, as a server takes one device: a surface and the device reset their connections, so the server's reads fail
public class dalneFen_2ResetTest {

	@Test
	public void resetSurfaceAndDeviceEndTheirThreads() throws Exception {
		new Thread(() -> new dalneFen_2()).start();
		dalneFen_2Test.Peer device = new dalneFen_2Test.Peer(1900);
		dalneFen_2Test.Peer surface = new dalneFen_2Test.Peer(1901);
		surface.out.println("hello");
		assertEquals("hello", device.in.readLine());
		for (dalneFen_2Test.Peer peer : new dalneFen_2Test.Peer[] { surface, device }) {
			peer.socket.setSoLinger(true, 0);
			peer.socket.close();
		}
		Thread.sleep(1000);
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof dalneFen_2.fromSurfaceToPublisherDevice || thread instanceof dalneFen_2.fromPublisherDeviceToSurfaces));
	}
}
