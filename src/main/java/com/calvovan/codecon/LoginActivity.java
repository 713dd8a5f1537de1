/*
 * Login screen: it takes over the shared connection in onResume, asks the server for a new code or
 * submits a typed one, and reacts to the server's replies in Receiver. A generated code is shown
 * on a button that copies it to the clipboard, and it can be shared once one has arrived. A login
 * success stores the returned value with SetCode and opens MainActivity. Pressing back stops the
 * connection and closes the screen.
 */
package com.calvovan.codecon;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity implements ServerConnection.ConnectListener {
	private KeyboardDetectorRelativeLayout ctrlKeyboardDetected;
	private EditText editCode;
	private Button btnCode;
	private Button editGen;
	private ImageButton btnShare;
	private Button btnGen;
	private TextView lblError;
	private ScrollView ctrlScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login_activity);

		this.ctrlKeyboardDetected = (KeyboardDetectorRelativeLayout) this
				.findViewById(R.id.ctrlKeyboardDetected);
		this.editCode = (EditText) this.findViewById(R.id.editCode);
		this.editGen = (Button) this.findViewById(R.id.editGen);
		this.lblError = (TextView) this.findViewById(R.id.lblError);
		this.btnCode = (Button) this.findViewById(R.id.btnCode);
		this.btnGen = (Button) this.findViewById(R.id.btnGen);
		this.btnShare = (ImageButton) this.findViewById(R.id.btnShare);
		this.ctrlScroll = (ScrollView) this.findViewById(R.id.ctrlScroll);

		// Asks the server for a new code; the reply comes back to Receiver as codecon/generate.
		this.btnGen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CodeConClient.connect.Send("codecon/generate", "Android");
			}
		});

		this.btnCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = editCode.getText().toString();
				// An empty code is not sent, so nothing happens and no error shows.
				if (!TextUtils.isEmpty(code)) {
					CodeConClient.connect.Send("codecon/login", code);
				}
			}
		});

		this.btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, editGen.getText()
						.toString());
				startActivity(Intent.createChooser(sharingIntent,
						"Share Code"));
			}
		});

		this.editGen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) LoginActivity.this
						.getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", editGen
						.getText().toString());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(LoginActivity.this,
						"The code is copied to the clipboard.",
						Toast.LENGTH_SHORT).show();
			}
		});

		this.ctrlKeyboardDetected
				.addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.IKeyboardChanged() {
					@Override
					public void onKeyboardShown() {
						CodeConClient.Log(">>> show");
						// Scrolls to the bottom 125 ms after the keyboard appears, bringing the
						// lower fields into view.
						ctrlScroll.postDelayed(new Runnable() {
							@Override
							public void run() {
								ctrlScroll.fullScroll(View.FOCUS_DOWN);
							}
						}, 125);
					}

					@Override
					public void onKeyboardHidden() {
					}
				});

		this.lblError.setVisibility(View.GONE);
		// Sharing stays off until Receiver gets a generated code.
		this.btnShare.setEnabled(false);
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, including from MainActivity, so the listener is
		// taken back and any stored login code is cleared before a new login.
		CodeConClient.connect.SetListener(this);
		CodeConClient.connect.SetCode(null);
		// Start is skipped while the connection is already up.
		if (!CodeConClient.connect.IsConnect()) {
			CodeConClient.connect.Start(3000);
		}

		// Both fields are reset so a stale code is not shown after logout.
		this.editCode.setText("");
		this.editGen.setText("");

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void Connect() {
		// Sends codecon/agent with 4 as soon as the connection comes up.
		CodeConClient.connect.Send("codecon/agent", 4);
		this.lblError.setVisibility(View.GONE);
		CodeConClient.Log("Connect");
	}

	@Override
	public void Reconnect() {
		// Resends codecon/agent only when the reconnect left the connection up.
		if (CodeConClient.connect.IsConnect()) {
			CodeConClient.connect.Send("codecon/agent", 4);
		}
		CodeConClient.Log("Reconnect");
	}

	@Override
	public void Disconnect(boolean error) {
		this.lblError.setText("Disconnect!...");
		this.lblError.setVisibility(View.VISIBLE);
		CodeConClient.Log("Disconnect");
	}

	@Override
	public void Receiver(String event, Object data) {
		// Event names are matched exactly, and unknown events are ignored; data is turned into
		// text with toString.
		if (event.equals("codecon/generate")) {
			this.editGen.setText(data.toString());
			this.btnShare.setEnabled(true);
		} else if (event.equals("codecon/login/failed")) {
			this.lblError.setText(data.toString());
			this.lblError.setVisibility(View.VISIBLE);
		} else if (event.equals("codecon/login/success")) {
			CodeConClient.connect.SetCode(data.toString());
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the shared connection before the activity finishes.
		CodeConClient.connect.Stop();
		this.finish();
		super.onBackPressed();
	}
}
