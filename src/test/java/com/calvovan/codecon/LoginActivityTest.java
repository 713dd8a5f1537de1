/*
 * Drives LoginActivity against the server process from ServerTest, or against a bare ServerSocket
 * on the same port when a test must see raw frames or drop the link. It covers the agent frame
 * sent on connect, recovery after the server returns, generating, copying and sharing a code,
 * logging in with a code, keyboard scrolling and closing on back. Some checks read what the app
 * logs under the CodeConClient tag through ShadowLog.
 */
package com.calvovan.codecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {
	/**
	 * Reusing the address lets a test bind 9009 again right after the server process or an earlier
	 * listener released it.
	 */
	private static ServerSocket Listen() throws Exception {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", 9009));
		return socket;
	}

	/**
	 * Waits while running the main looper until bytes arrive. Then it reads one frame in the
	 * length-prefixed form ServerConnection writes.
	 */
	private static JSONObject ReadFrame(Socket socket) throws Throwable {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		WaitFor(() -> {
			try {
				return in.available() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		byte[] head = new byte[4];
		in.readFully(head);
		byte[] body = new byte[Util.GetInteger(head, 0, 4)];
		in.readFully(body);
		return new JSONObject(new String(body, "UTF-8"));
	}

	private static boolean Logged(String text) {
		return ShadowLog.getLogsForTag("CodeConClient").stream().anyMatch(item -> item.msg.equals(text));
	}

	@Test
	public void connectsSaysAgentAndReconnectsAfterTheServerIsBack() throws Throwable {
		// The other phone and the server are stopped first, so the app's client can only connect
		// to this listener.
		phone.connection.Stop();
		StopServer();
		ServerSocket listener = Listen();
		LoginActivity login = OpenLogin();
		Socket client = listener.accept();
		JSONObject frame = ReadFrame(client);
		assertEquals("codecon/agent", frame.getString("event"));
		assertEquals(4, frame.getInt("data"));

		// Closing both ends makes the app's reader fail. The login screen then shows the
		// disconnect text while the client keeps retrying.
		client.close();
		listener.close();
		TextView error = login.findViewById(R.id.lblError);
		WaitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Disconnect!...", error.getText().toString());

		// A new listener on the same port is found by the retry loop, which sends the agent frame
		// again and logs Reconnect.
		listener = Listen();
		client = listener.accept();
		assertEquals(4, ReadFrame(client).getInt("data"));
		assertTrue(Logged("Reconnect"));
		client.close();
		listener.close();
	}

	@Test
	public void generatesACodeAndEnablesSharing() {
		LoginActivity login = OpenLogin();
		Button code = login.findViewById(R.id.editGen);
		// Sharing stays disabled until a code has been generated.
		assertFalse(login.findViewById(R.id.btnShare).isEnabled());
		login.findViewById(R.id.btnGen).performClick();
		WaitFor(() -> code.getText().length() > 0);
		assertTrue(code.getText().toString().matches("\\d{6}"));
		assertTrue(login.findViewById(R.id.btnShare).isEnabled());
	}

	@Test
	public void copiesTheCode() {
		LoginActivity login = OpenLogin();
		Button code = login.findViewById(R.id.editGen);
		// editGen is a Button: tapping it copies its text and shows a toast.
		code.setText("123456");
		code.performClick();
		ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("The code is copied to the clipboard.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheCode() {
		LoginActivity login = OpenLogin();
		((Button) login.findViewById(R.id.editGen)).setText("123456");
		login.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("123456", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logsInWithACodeOnlyWhenTheServerKnowsIt() throws Exception {
		LoginActivity login = OpenLogin();
		EditText code = login.findViewById(R.id.editCode);
		TextView error = login.findViewById(R.id.lblError);
		View button = login.findViewById(R.id.btnCode);

		// The field is still empty on the first click; only the second click sends the unknown
		// code that the server rejects.
		button.performClick();
		code.setText("bad");
		button.performClick();
		WaitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Invalid code", error.getText().toString());
		assertNull(shadowOf(login).peekNextStartedActivity());

		// The other phone asks the server for a real code. Logging in with it must open
		// MainActivity and tell the other phone which code succeeded.
		phone.connection.Send("codecon/generate", "Android");
		code.setText(phone.Await("codecon/generate").toString());
		button.performClick();
		WaitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(code.getText().toString(), phone.Await("codecon/login/success"));
	}

	@Test
	public void keyboardScrollsTheLoginScreenToItsBottom() {
		LoginActivity login = OpenLogin();
		View root = login.findViewById(R.id.ctrlKeyboardDetected);
		ScrollView scroll = login.findViewById(R.id.ctrlScroll);
		login.findViewById(R.id.editCode).requestFocus();
		assertFalse(Logged(">>> show"));
		// Shrinking the root layout to 100 px imitates the keyboard. The detector logs its shown
		// event and the scroll view moves to its bottom, the content height minus 100.
		root.getLayoutParams().height = 100;
		root.requestLayout();
		WaitFor(() -> Logged(">>> show") && scroll.getHeight() == 100);
		int bottom = scroll.getChildAt(0).getHeight() - 100;
		assertTrue(bottom > 0);
		WaitFor(() -> scroll.getScrollY() == bottom);
	}

	@Test
	public void backKeyStopsTheConnectionAndCloses() {
		LoginActivity login = OpenLogin();
		// Back must stop the client connection as well as finish the activity.
		login.onBackPressed();
		assertFalse(CodeConClient.connect.IsConnect());
		assertTrue(login.isFinishing());
	}
}
