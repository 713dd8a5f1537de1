/*
 * Builds a title-less, non-cancelable dialog from the login_dialog layout that shows a generated
 * code, takes a typed code and shows an optional error line. Its three buttons are routed through
 * the one onClick to a Listener. The Listener gets the dialog itself, so it can read the code with
 * GetCode or set text and errors back.
 */
package com.calvovan.codecon;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CDialog extends Dialog implements View.OnClickListener {
	/**
	 * Callbacks for the three buttons; each receives this dialog so the handler can act on its
	 * fields.
	 */
	public interface Listener {
		public void onOK(CDialog dialog);

		public void onCancel(CDialog dialog);

		public void onGenerate(CDialog dialog);
	};

	private EditText gen = null;
	private EditText code = null;
	private TextView error = null;
	private Button ok = null;
	private Button cancel = null;
	private Button generator = null;
	private Listener listener = null;

	public CDialog(Context context, Listener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login_dialog);
		this.gen = (EditText) this.findViewById(R.id.editGen);
		this.code = (EditText) this.findViewById(R.id.editCode);
		this.error = (TextView) this.findViewById(R.id.txtError);
		this.ok = (Button) this.findViewById(R.id.btnOK);
		this.cancel = (Button) this.findViewById(R.id.btnCancel);
		this.generator = (Button) this.findViewById(R.id.btnGenerator);
		this.listener = listener;

		this.error.setText("");
		this.generator.setOnClickListener(this);
		this.cancel.setOnClickListener(this);
		this.ok.setOnClickListener(this);
		this.setTitle("CodeCon");
		// Together these keep the dialog open until the Listener reacts: neither a touch outside
		// nor the back key closes it.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);

		this.error.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View src) {
		// With no listener, every button click is ignored.
		if (this.listener == null)
			return;

		switch (src.getId()) {
		case R.id.btnGenerator:
			this.listener.onGenerate(this);
			break;
		case R.id.btnCancel:
			this.listener.onCancel(this);
			break;
		case R.id.btnOK:
			this.listener.onOK(this);
			break;
		}
	}

	public void SetGen(String code) {
		this.gen.setText(code);
	}

	public void SetError(String error) {
		this.error.setText(error);
		this.error.setVisibility(View.VISIBLE);
	}

	public void ClearError() {
		this.error.setText("");
		this.error.setVisibility(View.GONE);
	}

	public String GetCode() {
		return this.code.getText().toString();
	}

	public void SetCode(String code) {
		this.code.setText(code);
	}
}
