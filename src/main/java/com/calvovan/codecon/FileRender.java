/*
 * List item that rebuilds a transferred file from chunks: each load call copies one chunk into a
 * buffer sized from the message and shows progress until the last byte arrives. It then shows the
 * file details, a save button and, for image extensions, a preview. The save button goes to the
 * RenderObjectListener, which calls Save to write the buffer into a directory.
 */
package com.calvovan.codecon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRender extends RenderList.RenderObject {
	private View layout;
	private TextView lblInfo, lblDate;
	private ImageView imgLogo;
	private Button btnSave;
	private RenderList.RenderObjectListener listener;

	private String name;
	private String extension;
	private int size;
	private byte[] buffer;

	public FileRender(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FileRender(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileRender(Context context) {
		super(context);
	}

	public void initailize() {
		// SEND picks the left-hand layout; any other type picks the right-hand one.
		int resource = conType == RenderList.RenderObject.ConType.SEND ? R.layout.file_render_left
				: R.layout.file_render_right;
		layout = LayoutInflater.from(getContext())
				.inflate(resource, this, true);
		lblInfo = (TextView) layout.findViewById(R.id.lblInfo);
		lblDate = (TextView) layout.findViewById(R.id.lblDate);
		imgLogo = (ImageView) layout.findViewById(R.id.imgLogo);
		btnSave = (Button) layout.findViewById(R.id.btnSave);

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.FileSave(FileRender.this);
			}
		});
	}

	public void SetListener(RenderList.RenderObjectListener listener) {
		this.listener = listener;
	}

	@Override
	public void load(JSONObject json, RenderList.RenderObject.ConType type) throws JSONException {
		super.load(json, type);
		if (layout == null)
			initailize();

		name = json.getString("name");
		extension = json.getString("extension");
		size = json.getInt("size");

		// The buffer is sized only on the first chunk; later chunks write into it at their own
		// offset.
		if (buffer == null) {
			buffer = new byte[size];
		}

		String content = json.getString("buffer");
		int offset = json.getInt("offset");
		int len = json.getInt("length");

		// each char of the chunk carries one byte
		for (int i = 0; i < len; i++) {
			// The cast keeps the low 8 bits of each char.
			buffer[offset + i] = (byte) content.charAt(i);
		}

		btnSave.setVisibility(View.GONE);
		// The file is complete once the chunk ends at the declared size; e.g. size 2048 with
		// offset 1536 and length 512 reaches 2048.
		if ((offset + len) == size) {
			String text = "";
			text += "name: " + name;
			text += "\nextension: " + extension;
			text += "\nsize: " + size;
			lblInfo.setText(text);
			btnSave.setVisibility(View.VISIBLE);
			if (extension.equals("jpeg") || extension.equals("png")
					|| extension.equals("jpg") || extension.equals("ico")) {
				Bitmap bm = BitmapFactory
						.decodeByteArray(buffer, 0, size);
				imgLogo.setImageBitmap(bm);
			}
		} else {
			// Percent of bytes received, truncated; e.g. offset 512, length 512, size 2048 gives
			// 1024 / 2048 * 100 = 50.
			int loaded = (int) (((float) (offset + len) / (float) size) * 100);
			String text = "";
			text += "name: " + name;
			text += "\nextension: " + extension;
			text += "\nsize: " + size;
			text += "\nload: %" + loaded;
			lblInfo.setText(text);
			CodeConClient.Log(">> file: " + loaded);
		}
	}

	@Override
	public void reflesh() {
		lblDate.setText(format.format(date));
		super.reflesh();
	}

	/**
	 * Returns the written file's path on success or the exception's message on any failure, so
	 * callers cannot tell the two apart by type.
	 */
	public String Save(String path) {
		File file = new File(path, name + "." + extension);
		String ret = null;
		FileOutputStream fos = null;
		try {
			// The canonical directory with a trailing separator is the prefix the target must
			// start with. A name whose '..' parts resolve outside the directory is rejected before
			// any file is opened.
			String basePath = new File(path, ".").getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			if (!file.getCanonicalPath().startsWith(prefix)) {
				throw new IOException("Invalid file name: " + name + "."
						+ extension);
			}
			fos = new FileOutputStream(file);
			fos.write(buffer, 0, buffer.length);
			fos.close();
			ret = file.getPath();
		} catch (Exception e) {
			ret = e.getMessage();
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ignored) {
			}
		}
		return ret;
	}
}
