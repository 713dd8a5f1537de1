/*
 * Base for the screen tests. Before each test it runs a Python server script on port 9009, waits
 * until it accepts connections and connects the other phone. After each test it stops both clients
 * and the server. WaitFor is how every test waits: it polls and advances the main looper, since
 * ServerConnection delivers all events through a main-thread handler. Pair chains OpenLogin, code
 * generation and the other phone's login into a started MainActivity.
 */
package com.calvovan.codecon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the server stand-in for each test and gives the other phone as a second connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected Process server;
	protected Phone phone;

	/** The other phone: a second ServerConnection that keeps what it receives. */
	protected static class Phone implements ServerConnection.ConnectListener {
		final ServerConnection connection = new ServerConnection("127.0.0.1", 9009);
		final List<String> events = new ArrayList<String>();
		final List<Object> data = new ArrayList<Object>();

		Phone() {
			connection.SetListener(this);
			connection.Start(3000);
			// The constructor returns only once the socket is open.
			WaitFor(connection::IsConnect);
		}

		public void Connect() {
		}

		public void Reconnect() {
		}

		public void Disconnect(boolean error) {
		}

		/**
		 * Called through the connection's main-thread handler, so these lists grow only while
		 * WaitFor idles the looper.
		 */
		public void Receiver(String event, Object data) {
			this.events.add(event);
			this.data.add(data);
		}

		/** The messages the other phone received from this one. */
		List<JSONObject> Received() {
			List<JSONObject> messages = new ArrayList<JSONObject>();
			for (int i = 0; i < events.size(); i++)
				if (events.get(i).equals("codecon/message/receiver"))
					messages.add((JSONObject) data.get(i));
			return messages;
		}

		/**
		 * Returns the data of the latest event with that name. If none has come yet, it waits for
		 * the first one; an earlier match ends the wait at once.
		 */
		Object Await(String event) {
			WaitFor(() -> events.contains(event));
			return data.get(events.lastIndexOf(event));
		}
	}

	@Before
	public void StartServer() throws Exception {
		// The script's output goes to the test's own streams. The probe loop waits until its port
		// accepts a connection.
		server = new ProcessBuilder("python3", "stubs/codecon_server.py").inheritIO().start();
		WaitFor(() -> {
			try (Socket probe = new Socket("127.0.0.1", 9009)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		phone = new Phone();
	}

	@After
	public void StopAll() throws Exception {
		// The app's shared client and the other phone both stop before the server is killed.
		CodeConClient.connect.Stop();
		phone.connection.Stop();
		StopServer();
	}

	protected void StopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void WaitFor(BooleanSupplier condition) {
		// Each round sleeps 20 ms of real time for the socket threads, then runs 20 ms of looper
		// time for queued handler messages.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected static LoginActivity OpenLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The activity is only returned once the app's shared client has connected.
		WaitFor(CodeConClient.connect::IsConnect);
		return login;
	}

	/** Generates a code on the login screen, logs the other phone in with it, opens the chat. */
	protected MainActivity Pair() {
		LoginActivity login = OpenLogin();
		Button code = login.findViewById(R.id.editGen);
		login.findViewById(R.id.btnGen).performClick();
		WaitFor(() -> code.getText().length() > 0);
		// The other phone logs in with the code shown on screen, which makes the login screen
		// start MainActivity. That started intent is what builds the returned activity.
		phone.connection.Send("codecon/login", code.getText().toString());
		phone.Await("codecon/login/success");
		WaitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
	}
}
