/*
 * Connects an RTPManager to UDP through two SocketStreams: one for data on port and one for
 * control on port + 1. Each stream owns a socket and a daemon reader thread. The manager installs
 * a transfer handler on each input stream. The reader receives a datagram, holds it as the pending
 * packet and calls the handler, which takes it with read before the packet is cleared. write sends
 * to the stream's current peer. close shuts both sockets, and that ends the readers.
 */
package jp.ac.tordedor.ec.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;

/**
 * Hands the RTP packets of one session between UDP sockets and an RTPManager:
 * data on <code>port</code>, control (RTCP) on <code>port + 1</code>.
 * The sockets listen on every local address (on the group for a multicast
 * address); packets go out to the group for a multicast address, else to
 * the peer last heard from, else to the given address.
 */
public class RTPSocketAdapter implements RTPConnector {

	private final SocketStream dataStream;

	private final SocketStream controlStream;

	public RTPSocketAdapter(InetAddress addr, int port, int ttl) throws IOException {
		dataStream = new SocketStream(open(addr, port, ttl), new InetSocketAddress(addr, port));
		try {
			controlStream = new SocketStream(open(addr, port + 1, ttl),
					new InetSocketAddress(addr, port + 1));
		} catch (IOException e) {
			// Closing the data stream here keeps its socket and reader thread from outliving a
			// failed constructor, for example when port + 1 is taken.
			dataStream.close();
			throw e;
		}
	}

	private static DatagramSocket open(InetAddress addr, int port, int ttl) throws IOException {
		if (addr.isMulticastAddress()) {
			// A multicast socket binds the port on all local addresses before joining; a unicast
			// socket ignores ttl and keeps the system default.
			MulticastSocket socket = new MulticastSocket(port);
			try {
				socket.joinGroup(addr);
				socket.setTimeToLive(ttl);
			} catch (IOException e) {
				// Closing frees the port before the failure is rethrown.
				socket.close();
				throw e;
			}
			return socket;
		}
		return new DatagramSocket(port);
	}

	public PushSourceStream getDataInputStream() throws IOException {
		return dataStream;
	}

	public OutputDataStream getDataOutputStream() throws IOException {
		return dataStream;
	}

	public PushSourceStream getControlInputStream() throws IOException {
		return controlStream;
	}

	public OutputDataStream getControlOutputStream() throws IOException {
		return controlStream;
	}

	public void close() {
		dataStream.close();
		controlStream.close();
	}

	public void setReceiveBufferSize(int size) throws IOException {
		// Buffer sizes apply only to the data socket; the control socket keeps its defaults.
		dataStream.socket.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() {
		try {
			return dataStream.socket.getReceiveBufferSize();
		} catch (IOException e) {
			// -1 when the option cannot be read, for example on a closed socket.
			return -1;
		}
	}

	public void setSendBufferSize(int size) throws IOException {
		dataStream.socket.setSendBufferSize(size);
	}

	public int getSendBufferSize() {
		try {
			return dataStream.socket.getSendBufferSize();
		} catch (IOException e) {
			return -1;
		}
	}

	/** -1: the RTPManager's default */
	public double getRTCPBandwidthFraction() {
		return -1;
	}

	/** -1: the RTPManager's default */
	public double getRTCPSenderBandwidthFraction() {
		return -1;
	}

	/**
	 * One socket seen as a stream: a reader thread receives each packet and
	 * tells the transfer handler, which then reads it.
	 */
	private static class SocketStream implements PushSourceStream, OutputDataStream, Runnable {

		private final DatagramSocket socket;

		private volatile SocketAddress peer;

		/**
		 * One 64 KiB buffer, large enough for any UDP payload, is reused for every receive, so a
		 * packet is valid only until the next receive.
		 */
		private final byte[] buffer = new byte[65536];

		private DatagramPacket packet;

		private SourceTransferHandler handler;

		private volatile boolean closed = false;

		SocketStream(DatagramSocket socket, SocketAddress peer) {
			this.socket = socket;
			this.peer = peer;
			// The reader starts at once, so packets that arrive before a handler is set are
			// dropped.
			Thread reader = new Thread(this, "RTPSocketAdapter:" + socket.getLocalPort());
			reader.setDaemon(true);
			reader.start();
		}

		public void run() {
			while (!closed) {
				DatagramPacket received = new DatagramPacket(buffer, buffer.length);
				try {
					// Blocks until a datagram arrives; close makes receive throw, and that ends
					// the loop.
					socket.receive(received);
				} catch (IOException e) {
					closed = true;
					break;
				}
				SourceTransferHandler h;
				synchronized (this) {
					packet = received;
					// On unicast, replies follow the last sender; on multicast the peer stays the
					// group address.
					if (!(socket instanceof MulticastSocket)) {
						peer = received.getSocketAddress();
					}
					h = handler;
				}
				if (h != null) {
					// The handler is called outside the lock, so read and setTransferHandler from
					// other threads are not held up while it runs.
					h.transferData(this);
				}
				synchronized (this) {
					// A packet the handler left unread is dropped before the buffer is reused.
					packet = null;
				}
			}
		}

		public synchronized int read(byte[] data, int offset, int length) throws IOException {
			if (packet == null) {
				return 0;
			}
			// A longer packet is cut to length and the rest is lost: with a 1500-byte packet and
			// length 1000, 1000 bytes are copied and the other 500 are gone.
			int size = Math.min(length, packet.getLength());
			System.arraycopy(packet.getData(), packet.getOffset(), data, offset, size);
			packet = null;
			return size;
		}

		public int write(byte[] data, int offset, int length) {
			try {
				socket.send(new DatagramPacket(data, offset, length, peer));
				return length;
			} catch (IOException e) {
				// -1 reports a send that failed.
				return -1;
			}
		}

		void close() {
			closed = true;
			socket.close();
		}

		public int getMinimumTransferSize() {
			// Asking for the full buffer size means read never has to truncate a packet.
			return buffer.length;
		}

		public synchronized void setTransferHandler(SourceTransferHandler handler) {
			this.handler = handler;
		}

		public ContentDescriptor getContentDescriptor() {
			return null;
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return closed;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}
}
