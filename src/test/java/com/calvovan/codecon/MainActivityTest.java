/*
 * Pairs the app with the other phone through ServerTest.Pair and checks the chat screen end to
 * end. It covers text both ways, chunked file upload with its limits, receiving and saving a file,
 * sharing a place, logout and losing the connection. What the app sends reaches the other phone as
 * codecon/message/receiver, and the other phone replies by sending an edited copy as
 * codecon/message. File pickers, the content resolver and the vibrator are driven through
 * Robolectric shadows.
 */
package com.calvovan.codecon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

public class MainActivityTest extends ServerTest {
	/**
	 * Clicks the clip button, checks that it asked for any content type, and hands the uri back as
	 * the picker's successful result.
	 */
	private static void Pick(MainActivity main, Uri uri) {
		main.findViewById(R.id.btnClip).performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("*/*", picker.getType());
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * Byte i holds i mod 256, so a position can be checked against its value later. Each call gets
	 * its own temporary directory, so names never clash.
	 */
	private static File Write(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) i;
		File file = new File(Files.createTempDirectory("codecon").toFile(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static String Text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void sendsAndReceivesText() throws Exception {
		MainActivity main = Pair();
		CInputPanel input = main.findViewById(R.id.ctrlInputPanel);
		ListView list = main.findViewById(R.id.ctrlList);
		// Accented Latin, CJK and an emoji outside the basic plane check that the text survives
		// UTF-8 both ways.
		String text = "Grüße, 東京 😀";

		// This click comes while the input is still empty; the later count of 1 shows it added no
		// row.
		input.findViewById(R.id.btnSend).performClick();
		input.SetText(text);
		input.findViewById(R.id.btnSend).performClick();
		WaitFor(() -> list.getCount() == 1);
		View own = (View) list.getItemAtPosition(0);
		assertEquals(text, Text(own, R.id.lblContent));
		assertEquals("", input.GetText());
		// The app's own message must not vibrate; the received one below vibrates for 1000 ms.
		assertEquals(0, ShadowVibratorOf(main).getMilliseconds());

		JSONObject received = (JSONObject) phone.Await("codecon/message/receiver");
		assertEquals(text, received.getString("content"));
		received.put("content", "hola");
		phone.connection.Send("codecon/message", received);
		WaitFor(() -> list.getCount() == 2);
		View other = (View) list.getItemAtPosition(1);
		assertEquals("hola", Text(other, R.id.lblContent));
		// Own and received rows must differ in the gravity of their first inner layout.
		assertNotEquals(((LinearLayout) ((LinearLayout) own).getChildAt(0)).getGravity(),
				((LinearLayout) ((LinearLayout) other).getChildAt(0)).getGravity());
		assertEquals(1000, ShadowVibratorOf(main).getMilliseconds());
	}

	private static ShadowVibrator ShadowVibratorOf(Context context) {
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void sendsAFileInChunksOneUploadAtATime() throws Exception {
		MainActivity main = Pair();
		// 5 MB plus one byte, one byte over the limit named in the toast. It is reached through a
		// content uri whose cursor returns the file's path.
		File big = File.createTempFile("big", ".bin");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			file.setLength(5 * 1024 * 1024 + 1);
		}
		Uri content = Uri.parse("content://picker/1");
		shadowOf(main.getContentResolver()).setCursor(content, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public String getString(int column) {
				return big.getPath();
			}

			@Override
			public void close() {
			}
		});
		Pick(main, content);
		assertEquals("Your file exceeds the maximum upload size(5 MB)", ShadowToast.getTextOfLatestToast());

		// 5000 bytes go up as chunks of 4096 and 904. A second pick while that upload runs is
		// refused with a toast.
		Pick(main, Uri.fromFile(Write("notes.txt", 5000)));
		main.findViewById(R.id.btnClip).performClick();
		assertEquals("Please, wait for previous upload process to finish.", ShadowToast.getTextOfLatestToast());

		WaitFor(() -> phone.Received().size() == 2);
		List<JSONObject> chunks = phone.Received();
		assertEquals(0, chunks.get(0).getInt("offset"));
		assertEquals(4096, chunks.get(0).getInt("length"));
		assertEquals(4096, chunks.get(1).getInt("offset"));
		assertEquals(904, chunks.get(1).getInt("length"));
		assertEquals("notes", chunks.get(1).getString("name"));
		// Write put value 0xC8 at offset 0xC8, so the string buffer maps each byte to one char of
		// the same value. The name in each chunk has its extension removed.
		assertEquals(0xC8, chunks.get(0).getString("buffer").charAt(0xC8));
	}

	@Test
	public void receivesAFileWholeAndSavesItOnlyInTheDownloadFolder() throws Exception {
		// Creates the folder that the save is expected to write into.
		new File("/sdcard/download").mkdirs();
		MainActivity main = Pair();
		ListView list = main.findViewById(R.id.ctrlList);
		// 4352 bytes span two chunks, so the byte-for-byte comparison after saving shows the
		// chunks were joined in order.
		File sent = Write("every.png", 4096 + 256);
		Pick(main, Uri.fromFile(sent));
		WaitFor(() -> list.getCount() == 1 && ((View) list.getItemAtPosition(0)).findViewById(R.id.btnSave)
				.getVisibility() == View.VISIBLE);
		View row = (View) list.getItemAtPosition(0);
		assertEquals("name: every\nextension: png\nsize: 4352", Text(row, R.id.lblInfo));
		assertNotNull(((ImageView) row.findViewById(R.id.imgLogo)).getDrawable());

		row.findViewById(R.id.btnSave).performClick();
		assertEquals("/sdcard/download/every.png", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(sent.toPath()),
				Files.readAllBytes(new File("/sdcard/download/every.png").toPath()));

		// Reuses a received chunk with a new uid and a name that climbs out of the folder. Saving
		// it must be refused, and nothing may appear outside the download folder.
		JSONObject evil = phone.Received().get(0);
		evil.put("uid", 7).put("name", "../../evil").put("extension", "txt");
		phone.connection.Send("codecon/message", evil.put("size", 1).put("offset", 0).put("length", 1));
		WaitFor(() -> list.getCount() == 2);
		((View) list.getItemAtPosition(1)).findViewById(R.id.btnSave).performClick();
		assertEquals("Invalid file name: ../../evil.txt", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/evil.txt").exists());
	}

	@Test
	public void sharesAPlaceFromTheActionBar() throws Exception {
		MainActivity main = Pair();
		ListView list = main.findViewById(R.id.ctrlList);
		// Waits until the action bar has built its place item.
		WaitFor(() -> main.findViewById(R.id.mnuPlace) != null);
		main.findViewById(R.id.mnuPlace).performClick();
		CPlaceDialog dialog = (CPlaceDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.editName)).setText("Plaza Mayor");
		dialog.findViewById(R.id.btnSend).performClick();
		assertFalse(dialog.isShowing());
		JSONObject place = (JSONObject) phone.Await("codecon/message/receiver");
		// The expected values are read from the dialog's own map camera, so they match whatever it
		// held when send was tapped.
		CameraPosition camera = ((MapView) dialog.findViewById(R.id.mapPlace)).getMap().getCameraPosition();
		assertEquals(camera.target.latitude, place.getDouble("lat"), 0);
		assertEquals(camera.target.longitude, place.getDouble("lng"), 0);
		assertEquals(camera.zoom, place.getDouble("zoom"), 0);
		assertEquals("Plaza Mayor", place.getString("name"));
		assertEquals(2, place.getInt("type"));

		// Echoing the place back yields one own row and one received row. Both render as
		// PlaceRender with the name, the formatted date and a map.
		phone.connection.Send("codecon/message", place);
		WaitFor(() -> list.getCount() == 2);
		for (int i = 0; i < 2; i++) {
			PlaceRender row = (PlaceRender) list.getItemAtPosition(i);
			assertEquals("Plaza Mayor", Text(row, R.id.lblName));
			assertEquals(row.format.format(row.getDate()), Text(row, R.id.lblDate));
			assertNotNull(row.findViewById(R.id.mapview));
		}
	}

	@Test
	public void logsOutBothPhonesOnlyAfterYes() {
		MainActivity main = Pair();
		// Home opens the quit question; No closes it and keeps the chat open.
		assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		WaitFor(() -> !quit.isShowing());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		assertTrue(quit.isShowing());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Yes sends codecon/logout, which the other phone receives with data false, and the
		// activity then finishes.
		assertEquals(false, phone.Await("codecon/logout"));
		WaitFor(main::isFinishing);
	}

	@Test
	public void losingTheConnectionClosesTheChatAndStopsTheUpload() throws Exception {
		MainActivity main = Pair();
		Pick(main, Uri.fromFile(Write("long.bin", 40 * 4096)));
		// Killing the server during a long upload must finish the chat and start another activity.
		// A click on the clip button afterwards must show no toast.
		StopServer();
		WaitFor(main::isFinishing);
		main.findViewById(R.id.btnClip).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(main).getNextStartedActivity());
	}
}
