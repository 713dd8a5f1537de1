/*
 * Compound view that inflates input_panel into itself and wires its send and attach buttons to a
 * single Listener. The listener gets the panel, so it can read the typed text with GetText and
 * clear it with ClearText. All three constructors share initialize, so the panel is set up the
 * same whether built in code or from XML.
 */
package com.calvovan.codecon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class CInputPanel extends RelativeLayout {
	public interface Listener {
		public void TextSend(CInputPanel panel);

		public void FileClip(CInputPanel panel);
	}

	private ImageButton send, clip;
	private EditText input;
	private View layout;
	private Listener listener;

	public CInputPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialize();
	}

	public CInputPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}

	public CInputPanel(Context context) {
		super(context);
		this.initialize();
	}

	private void initialize() {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			this.layout = inflater.inflate(R.layout.input_panel, this, true);
		}

		this.send = (ImageButton) this.layout.findViewById(R.id.btnSend);
		this.clip = (ImageButton) this.layout.findViewById(R.id.btnClip);
		this.input = (EditText) this.layout.findViewById(R.id.editInput);

		// The listener is read at click time, so SetOnListener may be called after construction;
		// clicks before that do nothing.
		this.send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.TextSend(CInputPanel.this);
			}
		});

		this.clip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.FileClip(CInputPanel.this);
			}
		});
	}

	public String GetTitle() {
		return "Text";
	}

	/**
	 * Inflates a new, unattached tab_text view on each call; it is separate from the panel's own
	 * children.
	 */
	public View GetView() {
		return LayoutInflater.from(this.getContext()).inflate(
				R.layout.tab_text, null, false);
	}

	public void SetText(String code) {
		this.input.setText(code);
	}

	public void ClearText() {
		this.input.setText("");
	}

	public String GetText() {
		return this.input.getText().toString();
	}

	/**
	 * Replaces any earlier listener; passing null makes both buttons do nothing.
	 */
	public void SetOnListener(Listener listener) {
		this.listener = listener;
	}
}
