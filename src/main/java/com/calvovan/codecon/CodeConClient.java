/*
 * Application subclass that, on process start, creates the one static ServerConnection shared by
 * every screen. It uses port 9009 and takes the host from the codecon.host system property. It is
 * the connection's first listener until an activity calls SetListener.
 */
package com.calvovan.codecon;

import android.app.Application;
import android.util.Log;

public class CodeConClient extends Application implements ServerConnection.ConnectListener {
	public static ServerConnection connect = null;

	public static void Log(String text) {
		Log.w("CodeConClient", text);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connect = new ServerConnection(System.getProperty("codecon.host", "203.0.113.10"), 9009);
		connect.SetListener(this);
	}

	@Override
	public void Connect() {
		Log("applicat connect");
	}

	@Override
	public void Reconnect() {

	}

	@Override
	public void Disconnect(boolean error) {

	}

	@Override
	public void Receiver(String event, Object data) {
	}
}
