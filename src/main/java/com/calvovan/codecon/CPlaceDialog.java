/*
 * Lets the user name the spot the embedded map's camera currently points at, and sends it as a
 * JSON message over the app's shared client connection. The constructor builds the views and
 * passes the saved state to the map. The owning activity must forward its resume and pause through
 * onResume and onPause. A tap on send reads the camera and the name, sends them, then clears the
 * field and closes.
 */
package com.calvovan.codecon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Date;

import org.json.JSONObject;

public class CPlaceDialog extends Dialog implements View.OnClickListener {
	private MapView map = null;
	private EditText name = null;
	private Button send = null;

	/**
	 * The bundle goes straight to the map's onCreate, so the host should pass its own saved state.
	 */
	public CPlaceDialog(Context context, Bundle savedInstanceState) {
		super(context);
		this.setContentView(R.layout.place_dialog);
		this.setTitle("Place");
		this.map = (MapView) this.findViewById(R.id.mapPlace);
		this.name = (EditText) this.findViewById(R.id.editName);
		this.send = (Button) this.findViewById(R.id.btnSend);

		this.map.onCreate(savedInstanceState);
		this.send.setOnClickListener(this);
	}

	/**
	 * Dialog has no resume or pause callbacks of its own, so these run only when the owning
	 * activity calls them.
	 */
	public void onResume() {
		this.map.onResume();
	}

	public void onPause() {
		this.map.onPause();
	}

	@Override
	public void onClick(View src) {
		String text = this.name.getText().toString();
		// An empty name sends nothing and leaves the dialog open and unchanged.
		if (TextUtils.isEmpty(text))
			return;

		// Any failure here is only printed; the field is cleared and the dialog dismissed only
		// after Send has returned.
		try {
			// The place is wherever the camera is centred now, read at the moment of the tap.
			CameraPosition position = this.map.getMap().getCameraPosition();
			JSONObject json = new JSONObject();
			json.put("lat", position.target.latitude);
			json.put("lng", position.target.longitude);
			json.put("zoom", position.zoom);
			json.put("name", text);
			// Milliseconds since the epoch, taken when send is tapped.
			json.put("date", new Date().getTime());
			json.put("type", 2);
			CodeConClient.connect.Send("codecon/message", json);
			this.name.setText("");
			this.dismiss();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
