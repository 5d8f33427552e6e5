/*
 * Stand-in for the outside stream server (not part of the app): serves an endless silent MP3
 * stream on /stream and its listener statistics on /7.html, computed from its own connections.
 * Run: java com.ralvezo.onedirectionmusic.app.StreamServerStub PORT MAX_LISTENERS BITRATE TITLE
 */
package com.ralvezo.onedirectionmusic.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StreamServerStub {

	// MPEG-1 Layer III bitrates (kbit/s) by header index; index 0 is "free format".
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int SAMPLE_RATE = 44100;

	private final int port;
	private final int maxListeners;
	private final int bitrate;
	private final String title;
	private final List<Socket> listeners = new ArrayList<>();
	private int peakListeners;
	private ServerSocket serverSocket;

	public StreamServerStub(int port, int maxListeners, int bitrate, String title) {
		this.port = port;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	public static void main(String[] args) throws IOException {
		StreamServerStub stub = new StreamServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
		stub.start();
		System.out.println("Stream server stand-in on http://127.0.0.1:" + stub.getPort() + "/stream");
	}

	/** Binds 127.0.0.1 (port 0 picks a free port) and accepts connections on its own thread. */
	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = serverSocket.accept();
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException e) {
				// The server socket was closed by stop().
			}
		}).start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Closes the server socket and every listener's connection. */
	public synchronized void stop() throws IOException {
		serverSocket.close();
		for (Socket client : listeners) {
			client.close();
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// Request headers are not needed.
			}
			OutputStream out = socket.getOutputStream();
			String path = request.length > 1 ? request[1] : "";
			if (path.equals("/stream")) {
				out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				stream(socket, out);
			} else if (path.equals("/7.html")) {
				byte[] body = ("<html><body>" + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException | InterruptedException e) {
			// The client went away or stop() closed the connection.
		} finally {
			synchronized (this) {
				listeners.remove(client);
			}
		}
	}

	// Writes silent frames (a header, then zeros) for as long as the listener stays, paced to the bitrate.
	private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
		// Every /stream connection is added with no check against maxListeners, whereas a
		// SHOUTCAST server refuses new listeners once its maximum is reached.
		synchronized (this) {
			listeners.add(socket);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		int index = 0;
		for (int i = 1; i < BITRATES.length; i++) {
			if (BITRATES[i] == bitrate) {
				index = i;
			}
		}
		byte[] frame = new byte[144 * bitrate * 1000 / SAMPLE_RATE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (index << 4);
		frame[3] = (byte) 0xC0;
		long started = System.currentTimeMillis();
		for (long frames = 1; ; frames++) {
			out.write(frame);
			long ahead = started + frames * 1152 * 1000 / SAMPLE_RATE - System.currentTimeMillis();
			if (ahead > 0) {
				Thread.sleep(ahead);
			}
		}
	}

	/** current,status,peak,max,unique,bitrate,title; unique counts the listeners' distinct addresses. */
	private synchronized String statistics() {
		HashSet<InetAddress> addresses = new HashSet<>();
		for (Socket listener : listeners) {
			addresses.add(listener.getInetAddress());
		}
		// The status field is always 1 here; a SHOUTCAST server reports 1 only while a source is
		// connected, and 0 otherwise.
		return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + addresses.size() + "," + bitrate + "," + title;
	}
}
