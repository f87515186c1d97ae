/*
 * Finds another node on the local subnet by UDP broadcast and reports the outcome to registered
 * LookupListeners. findOtherPeer sends a request to the subnet broadcast address on BROADCAST_PORT
 * and starts a timer. run binds BROADCAST_PORT, answers each request with an acknowledgment and
 * treats an incoming acknowledgment as success. The timer and the acknowledgment branch share the
 * success flag through compareAndSet, so whichever of them claims it first is the only one of the
 * two to report.
 */
package jp.ac.tordedor.ec.dht;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FindPeer implements Runnable {


	final static String REQUEST_MESSAGE = "find_peer";
	final static String RESPONSE_MESSAGE = "ack";
	public final static int BROADCAST_PORT = 9674;

	static final int EXPIRES = 5000;
	private List<LookupListener> listeners = new ArrayList<LookupListener>();
	// set once by whichever of the response and the timeout comes first
	final AtomicBoolean success = new AtomicBoolean(false);
	private static FindPeer fp = new FindPeer();

	private FindPeer() {

	}

	public static FindPeer getInstance() {
		return fp;
	}

	public void findOtherPeer() throws IOException {

		// Cleared so that this search can report again.
		success.set(false);

		// Sends from an ephemeral port; the acknowledgment goes to BROADCAST_PORT, where run
		// listens, not to this socket.
		MulticastSocket socket = new MulticastSocket();

		InetAddress broadcastAddress = getBroadcastAddress();

		byte[] buf = REQUEST_MESSAGE.getBytes();

		DatagramPacket packet = new DatagramPacket(buf, buf.length,
				broadcastAddress, BROADCAST_PORT);
		socket.send(packet);

		ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(new Runnable () {

			@Override
			public void run() {

				try {
					Thread.sleep(EXPIRES);
					// After EXPIRES (5000 ms), reports FAIL only if nothing has claimed the flag
					// yet.
					if (success.compareAndSet(false, true)) {
						LookupEvent evt = new LookupEvent(this);
						evt.setStatus(LookupEvent.FAIL);
						dispatchEvent(evt);
					}

				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		});

		socket.close();
	}

	@Override
	public void run() {

		byte[] buf = REQUEST_MESSAGE.getBytes();

		DatagramSocket sock = null;
		try {
			try {
				// A bind failure is read as another node already listening on this host, so
				// success is reported with the local address and the loop never starts.
				sock = new DatagramSocket(BROADCAST_PORT);
			} catch (SocketException e) {

				e.printStackTrace();
				// ポートが使用中の場合は同一ホスト上のピアが見つかったものとして扱う。
				success.set(true);
				LookupEvent evt = new LookupEvent(this);
				evt.setStatus(LookupEvent.SUCCESS);
				evt.setPeerAddress(InetAddress.getLocalHost());
				dispatchEvent(evt);
				return;
			}

			while (true) {

				// Buffer is as long as REQUEST_MESSAGE (9 bytes), which also fits
				// RESPONSE_MESSAGE; longer datagrams are cut to 9 bytes.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				sock.receive(packet);

				String data = new String(packet.getData(), 0, packet
						.getLength()); // 受け取ったデータはここに入ってる

				InetAddress addr = packet.getAddress();

				System.out.println("Response from :" + addr.getHostAddress()
						+ ", " + data);

				if (data.equals(REQUEST_MESSAGE)) {
					byte[] res_buf = RESPONSE_MESSAGE.getBytes();
					Random rand = new Random();
					// 呼び出しが重なると面倒なのでちょっとwaitいれとく。
					try {
						// Random delay of 0 to 900 ms in 100 ms steps before answering.
						Thread.sleep(rand.nextInt(10) * 100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					DatagramPacket response = new DatagramPacket(res_buf,
							res_buf.length, addr, BROADCAST_PORT);
					sock.send(response);
				} else if (data.equals(RESPONSE_MESSAGE)) {
					// Only the first acknowledgment after a reset dispatches; later ones, and any
					// after the timeout, are skipped.
					if (!success.compareAndSet(false, true))
						continue;
					LookupEvent evt = new LookupEvent(this);
					evt.setStatus(LookupEvent.SUCCESS);
					evt.setPeerAddress(addr);
					dispatchEvent(evt);
					continue;
				} else {
					System.err.println("Invalid Request Message :" + data);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}

	public InetAddress getBroadcastAddress() throws UnknownHostException {

		InetAddress local = InetAddress.getLocalHost();

		String temp = local.getHostAddress();

		int index = temp.lastIndexOf(".");

		InetAddress ret = InetAddress.getByName(temp.substring(0, index)
				+ ".255");

		return ret;
	}

	public boolean addLookupListener(LookupListener listener) {
		boolean ret = this.listeners.add(listener);
		return ret;
	}

	public boolean removeLookupListener(LookupListener listener) {
		return this.listeners.remove(listener);
	}

	/**
	 * Returns true when at least one listener exists, even if the status matched neither case and
	 * no callback ran.
	 */
	boolean dispatchEvent(LookupEvent evt) {
		boolean ret = false;
		for (LookupListener listener : this.listeners) {
			switch (evt.getStatus()) {
			case LookupEvent.SUCCESS:
				listener.findPeer(evt);
				break;
			case LookupEvent.FAIL:
				listener.peerNotFound(evt);
				break;
			}

			ret = true;
		}
		return ret;
	}
}
