/*
 * Start spawns one reader thread running Run, which connects and then loops reading frames. Send
 * builds a frame on the caller's thread and queues its write on a single-thread executor. Both
 * sides share the volatile socket field, which Run replaces on each connect. The handler turns
 * each reader event into a listener call on the main looper, so SetListener should come before
 * Start. The thread field doubles as a run token: Stop clears it, and the loop leaves once it no
 * longer matches.
 */
package com.calvovan.codecon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Frames {"event", "data"} JSON as UTF-8 behind a 4-byte little-endian length, reads them on a
 * background thread and hands them to the listener on the main thread; reconnects until Stop.
 */
public class ServerConnection {
	public interface ConnectListener {
		public void Connect();

		public void Reconnect();

		public void Disconnect(boolean error);

		public void Receiver(String event, Object data);
	}

	/**
	 * Codes carried from the reader thread to the main-thread handler.
	 */
	private static final int CONNECT = 1, RECONNECT = 2, DISCONNECT = 3, RECEIVER = 4;

	private String host;
	private int port;
	private volatile ConnectListener listener = null;
	/**
	 * Sent as codecon/login after each reconnect but not after the first connect; null skips it.
	 */
	private volatile String code = null;
	private volatile Socket socket = null;
	private Thread thread = null;
	private ExecutorService writer = Executors.newSingleThreadExecutor();

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT:
				listener.Connect();
				break;
			case RECONNECT:
				listener.Reconnect();
				break;
			case DISCONNECT:
				listener.Disconnect(true);
				break;
			case RECEIVER:
				JSONObject frame = (JSONObject) msg.obj;
				listener.Receiver(frame.optString("event"), frame.opt("data"));
				break;
			}
		}
	};

	public ServerConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void SetListener(ConnectListener listener) {
		this.listener = listener;
	}

	public void SetCode(String code) {
		this.code = code;
	}

	public boolean IsConnect() {
		Socket current = socket;
		return current != null && current.isConnected() && !current.isClosed();
	}

	/**
	 * A call while a reader exists is ignored, delay included. The delay, in ms, is both the
	 * connect timeout and the pause between retries.
	 */
	public synchronized void Start(final int delay) {
		if (thread != null)
			return;

		thread = new Thread("ServerConnection") {
			@Override
			public void run() {
				Run(this, delay);
			}
		};
		thread.start();
	}

	/**
	 * Clearing thread before closing means the reader, woken by the closed socket or the
	 * interrupt, finds it is no longer running and returns without reporting DISCONNECT.
	 */
	public synchronized void Stop() {
		if (thread != null)
			thread.interrupt();
		thread = null;
		Close();
	}

	/**
	 * Compares by identity, so a reader from an earlier Start ends even if Start was called again
	 * after Stop.
	 */
	private synchronized boolean IsRunning(Thread current) {
		return thread == current;
	}

	private void Close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void Run(Thread current, int delay) {
		boolean first = true;
		while (IsRunning(current)) {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), delay);
				// The first connect reports CONNECT. Each later one queues the login frame before
				// posting RECONNECT, so the login is written ahead of anything the listener sends
				// in response.
				if (first) {
					handler.sendEmptyMessage(CONNECT);
				} else {
					if (code != null)
						Send("codecon/login", code);
					handler.sendEmptyMessage(RECONNECT);
				}
				first = false;

				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[4];
				while (true) {
					in.readFully(head);
					// The length prefix is little-endian, e.g. head bytes 10, 0, 0, 0 give a
					// 10-byte body.
					byte[] body = new byte[Util.GetInteger(head, 0, 4)];
					in.readFully(body);
					// A body that is not a JSON object throws and is handled like a lost
					// connection.
					JSONObject frame = new JSONObject(new String(body, "UTF-8"));
					handler.obtainMessage(RECEIVER, frame).sendToTarget();
				}
			} catch (Throwable e) {
				// Any failure, while connecting or reading, closes the socket. Unless Stop was
				// called, the listener gets Disconnect(true) and the loop retries after delay ms,
				// with no limit on attempts.
				Close();
				if (!IsRunning(current))
					return;
				handler.sendEmptyMessage(DISCONNECT);
				try {
					Thread.sleep(delay);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	/**
	 * Turns the frame into bytes at once, since callers reuse their objects, and writes it on
	 * the writer thread, which keeps frames whole and in the order sent.
	 */
	public void Send(String event, Object data) {
		try {
			JSONObject frame = new JSONObject();
			frame.put("event", event);
			frame.put("data", data);
			byte[] body = frame.toString().getBytes("UTF-8");
			final byte[] buffer = new byte[4 + body.length];
			Util.SetInteger(body.length, buffer, 0, 4);
			Util.SetBuffer(body, buffer, 4, body.length);
			// Captured now, so a queued write goes to the socket current at Send time even if Run
			// replaces it later.
			final Socket target = socket;
			writer.execute(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream out = target.getOutputStream();
						out.write(buffer);
						out.flush();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
