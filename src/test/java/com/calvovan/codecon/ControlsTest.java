/*
 * Robolectric tests of single pieces that need no server: the login dialog's buttons and setters,
 * the text input tab, and the little-endian helpers in Util that ServerConnection uses for frame
 * lengths.
 */
package com.calvovan.codecon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	@Test
	public void loginDialogReachesItsListenerAndShowsWhatItIsGiven() {
		List<String> calls = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CDialog dialog = new CDialog(activity, new CDialog.Listener() {
			public void onOK(CDialog dialog) {
				calls.add("ok");
			}

			public void onCancel(CDialog dialog) {
				calls.add("cancel");
			}

			public void onGenerate(CDialog dialog) {
				calls.add("generate");
			}
		});
		dialog.show();
		// Clicked in a fixed order, so the recorded list shows that each button reached its own
		// listener method.
		dialog.findViewById(R.id.btnGenerator).performClick();
		dialog.findViewById(R.id.btnOK).performClick();
		dialog.findViewById(R.id.btnCancel).performClick();
		assertEquals(Arrays.asList("generate", "ok", "cancel"), calls);

		dialog.SetGen("123456");
		assertEquals("123456", ((EditText) dialog.findViewById(R.id.editGen)).getText().toString());
		dialog.SetCode("654321");
		assertEquals("654321", dialog.GetCode());
		TextView error = dialog.findViewById(R.id.txtError);
		assertEquals(View.GONE, error.getVisibility());
		dialog.SetError("Invalid code");
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Invalid code", error.getText().toString());
		dialog.ClearError();
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void textTabHasItsTitleAndView() {
		// The activity is built but never set up, so the panel must work without a started
		// activity.
		CInputPanel panel = new CInputPanel(Robolectric.buildActivity(Activity.class).get());
		assertEquals("Text", panel.GetTitle());
		assertEquals("Text", ((TextView) panel.GetView()).getText().toString());
	}

	@Test
	public void readsAndWritesLittleEndianNumbers() throws Throwable {
		byte[] buffer = new byte[4];
		// Example: 0x01020304 is stored lowest byte first as 4, 3, 2, 1 and read back unchanged.
		Util.SetInteger(0x01020304, buffer, 0, 4);
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, buffer);
		assertEquals(0x01020304, Util.GetInteger(buffer, 0, 4));
		// FF FF reads as -1 and FF 7F as 32767, so GetInteger sign-extends from the top byte of
		// the given width.
		assertEquals(-1, Util.GetInteger(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0, 2));
		assertEquals(32767, Util.GetInteger(new byte[] { (byte) 0xFF, 0x7F }, 0, 2));
		// A width over 4, or a write running past the end (offset 2 plus 4 bytes in a 4-byte
		// buffer), must throw.
		assertThrows(Throwable.class, () -> Util.GetInteger(buffer, 0, 5));
		assertThrows(Throwable.class, () -> Util.SetInteger(1, buffer, 2, 4));
	}
}
