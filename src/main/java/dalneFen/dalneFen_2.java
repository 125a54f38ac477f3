/*
 * Relays text lines between one publisher device, accepted on port 1900, and any number of
 * surfaces, accepted on port 1901. Setup blocks until the device connects, then starts one thread
 * that accepts surfaces and one that copies each device line to the surface at index
 * currentSurfaceID. Each accepted surface gets its own thread, and its writer, reader and address
 * are appended to parallel vectors so that the thread's numeric name is its index in them. A
 * surface's ordinary lines reach the device only while it is the current surface, but a block
 * opened by startSending is forwarded whatever the current index.
 */
package dalneFen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class dalneFen_2 {

	Socket mainBus = null;
	Socket publisherDeviceSocket = null;
	Socket newSurfaceClient = null;
	ServerSocket publisherDriverSocket = null;
	ServerSocket mainBusSocket = null;
	ServerSocket newSurfaceServer = null;
	PrintWriter publisherDeviceOut = null;
	PrintWriter newSurfaceOut = null;
	BufferedReader publisherDeviceIn = null;
	BufferedReader newSurfaceIn = null;

	int nextChanalID = 1901;
	boolean sameDataSpace = true;
	boolean dataSpaceHaveBeenInit = false;
	Vector surfacesNames = new Vector();
	Vector surfacesDataSpaces = new Vector();
	Vector surfacesAdresses = new Vector();
	/**
	 * Writers and readers of accepted surfaces in accept order; index i in both vectors belongs to
	 * the same connection and to the surface thread named i.
	 */
	Vector currentSurfacesOut = new Vector();
	Vector currentSurfacesIn = new Vector();
	Vector dataSpacesInformationsFromDevice = new Vector();
	/**
	 * Index of the surface that exchanges ordinary lines with the device; it starts at 0, the
	 * first surface accepted.
	 */
	int currentSurfaceID = 0;
	/**
	 * Name, and so vector index, for the next surface thread; each surface thread's constructor
	 * advances it by one.
	 */
	int nextThreadID = 0;

	boolean synchronizedNavigation = true;
	int techniqueID = 2;

	/**
	 * Any I/O failure while setting up the sockets or the device streams ends the process with
	 * status 1.
	 */
	public dalneFen_2() {
		try {
			setUpSurfacesServers();
		} catch (IOException e) {
			System.err.println("Could not setUp Surfaces Servers.");
			System.exit(1);
		}
	}

	public static class listenToNewConnections extends Thread {
		fromSurfaceToPublisherDevice newSurfaceThread = null;
		private final dalneFen_2 server;

		public listenToNewConnections(dalneFen_2 server, String processName) {
			super(processName);
			this.server = server;
		}

		public void run() {
			while (true) {
				try {
					// Blocks until a surface connects; the new connection and its streams go
					// through shared fields before being appended to the vectors.
					server.newSurfaceClient = server.mainBusSocket.accept();
					server.newSurfaceOut = new PrintWriter(server.newSurfaceClient.getOutputStream(), true);
					server.newSurfaceIn = new BufferedReader(new InputStreamReader(server.newSurfaceClient.getInputStream()));

					// fill new informations about this new surface
					server.currentSurfacesOut.add(server.newSurfaceOut);
					server.currentSurfacesIn.add(server.newSurfaceIn);
					server.surfacesAdresses.add(server.newSurfaceClient.getInetAddress());

					// create a new fromSurfaceToPublisherDevice thread
					newSurfaceThread = new fromSurfaceToPublisherDevice(server, Integer.toString(server.nextThreadID));
					// The thread just built takes nextThreadID as its index, which matches the
					// entries appended above because this loop appends one entry per accept and
					// each constructor advances the counter once, so the third surface gets index
					// 2.
					newSurfaceThread.start();
					System.out.println("one thread has been created !!");
				} catch (IOException e) {
					System.err.println("Could not listen to the port: 1900 or 1901.");
					System.exit(1);
				}
			}
		}
	}

	public static class fromPublisherDeviceToSurfaces extends Thread {
		String oneLineFromDevice = "";
		String oneLineToTimeDevice = "";
		private final dalneFen_2 server;

		public fromPublisherDeviceToSurfaces(dalneFen_2 server, String threadName) {
			super(threadName);
			this.server = server;
		}

		public void run() {
			while (true) {
				// Loops without reading until the device socket is set; setup assigns it before
				// this thread starts.
				if (server.publisherDeviceSocket != null) {
					try {
						// read new information from the publisher device
						oneLineFromDevice = server.publisherDeviceIn.readLine();
						// A null line means the device closed its stream, which ends this thread.
						if (oneLineFromDevice == null)
							break;
						System.out.println("in the server !!");
						System.out.println(oneLineFromDevice);

						/****************************************************
						 print automatisely to the current surface. Only one
						 single surface should be active at one instant !!
						 ****************************************************/

						if (server.currentSurfaceID < server.currentSurfacesOut.size())
							((PrintWriter) server.currentSurfacesOut.elementAt(server.currentSurfaceID)).println(oneLineFromDevice);
					} catch (IOException e) {
						System.out.println("An exeption !!");
						break;
					}
				}
			}
		}
	}

	// forwards the lines received from one surface to the publisher device
	public static class fromSurfaceToPublisherDevice extends Thread {
		private final dalneFen_2 server;
		String oneLineFromThisSurface = "";
		/**
		 * -10 marks no index; only a non-negative parsed name binds a reader, claims the next
		 * thread number and enables the loop.
		 */
		int surfaceID = -10;
		String surfaceName = "";
		boolean goOn = false;

		BufferedReader currentBufferedReader = null;

		public fromSurfaceToPublisherDevice(dalneFen_2 server, String processName) {
			super(processName);
			this.server = server;
			// find the id of the buffered reader
			surfaceID = Integer.parseInt(processName);
			if (surfaceID >= 0) {
				currentBufferedReader = (BufferedReader) server.currentSurfacesIn.elementAt(surfaceID);
				server.nextThreadID = server.nextThreadID + 1;
				goOn = true;
			}

		}

		public void run() {
			while (goOn) {
				if (currentBufferedReader != null) {
					try {
						oneLineFromThisSurface = currentBufferedReader.readLine();
						// End of stream stops the loop after this pass, and the reader is closed
						// below.
						goOn = oneLineFromThisSurface != null;
						if (oneLineFromThisSurface != null) {
							// The rest of the block is read by processNewDataSpace from this same
							// reader on this thread, so nothing competes for those lines until
							// endSendVal.
							if (oneLineFromThisSurface.equals("startSending")) {
								// the next line is the surface name, followed by its data space
								oneLineFromThisSurface = currentBufferedReader.readLine();
								surfaceName = oneLineFromThisSurface;
								// fill the surface vector
								server.surfacesNames.add(surfaceName);
								server.processNewDataSpace(surfaceName, surfaceID);
							} else if (surfaceID == server.currentSurfaceID) // allways try to send to the current surface
							{
								server.publisherDeviceOut.println(oneLineFromThisSurface);
							}
						}
					} catch (IOException e) {
						System.out.println("An exeption !!");
						goOn = false;
					}
				}
			}
			// the surface is gone: release its connection
			try {
				currentBufferedReader.close();
			} catch (IOException e) {
				System.out.println("An exeption !!");
			}
		}
	}

	private void setUpSurfacesServers() throws IOException {

		listenToNewConnections newConnection = null;
		fromPublisherDeviceToSurfaces surfaceThread = null;

		try {
			// Failing to bind either port ends the process.
			publisherDriverSocket = new ServerSocket(1900);
			mainBusSocket = new ServerSocket(1901);
		} catch (IOException e) {
			System.err.println("Could not listen to the port: 1900 or 1901.");
			System.exit(1);
		}

		// mainStation connection
		System.err.println("mainBusSocket wait surface to be connected");

		try {

			// Blocks until the device connects; the surface acceptor starts only after this, so no
			// surface is accepted before the device is connected.
			publisherDeviceSocket = publisherDriverSocket.accept();
		} catch (IOException e) {
			System.err.println("Accept failed.");
			System.exit(1);
		}

		// entry points
		publisherDeviceOut = new PrintWriter(publisherDeviceSocket.getOutputStream(), true);
		publisherDeviceIn = new BufferedReader(new InputStreamReader(publisherDeviceSocket.getInputStream()));

		// start threads that start the comunication between the surfaces : the surfaces and the publisherDevice
		newConnection = new listenToNewConnections(this, Integer.toString(surfacesAdresses.size()));
		newConnection.start();
		surfaceThread = new fromPublisherDeviceToSurfaces(this, "fromDeviceToSurfaces");
		surfaceThread.start();

	}

	/**
	 * Copies lines from the surface at bufferedReaderID to the device up to endSendVal, which is
	 * consumed and not forwarded; if the stream ends first the loop stops on null and the caller's
	 * next read ends its thread.
	 */
	public void processNewDataSpace(String surfaceNameID, int bufferedReaderID) throws IOException {
		String oneLineFromSurface = "";
		BufferedReader in = (BufferedReader) currentSurfacesIn.elementAt(bufferedReaderID);
		// forward every line to the publisher device until the end marker
		oneLineFromSurface = in.readLine();
		while (oneLineFromSurface != null && !oneLineFromSurface.equals("endSendVal")) {
			publisherDeviceOut.println(oneLineFromSurface);
			oneLineFromSurface = in.readLine();
		}// endSendVal

	}

	/**
	 * Construction does all the work; the started threads keep the process running after main
	 * returns.
	 */
	public static void main(String[] args) {
		new dalneFen_2();
	}

}
