/*
 * List item for a text message: load reads the content from the JSON and inflates a left or right
 * layout according to conType. reflesh then fills in the text and the formatted date.
 */
package com.calvovan.codecon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRender extends RenderList.RenderObject {
	private View layout;
	private TextView lblContent, lblDate;
	private RenderList.RenderObjectListener listener;
	private String content;

	public MessageRender(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageRender(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageRender(Context context) {
		super(context);
	}

	public void initailize() {
		// SEND selects the left-hand layout; any other type selects the right-hand one.
		int resource = conType == RenderList.RenderObject.ConType.SEND ? R.layout.message_render_left
				: R.layout.message_render_right;
		layout = LayoutInflater.from(getContext())
				.inflate(resource, this, true);
		lblContent = (TextView) layout.findViewById(R.id.lblContent);
		lblDate = (TextView) layout.findViewById(R.id.lblDate);
	}

	@Override
	public void load(JSONObject json, RenderList.RenderObject.ConType type) throws JSONException {
		super.load(json, type);
		content = json.getString("content");
		// Inflation comes after the content is read, and reflesh relies on it, so load must run
		// before reflesh.
		initailize();
	}

	@Override
	public void reflesh() {
		lblContent.setText(content);
		lblDate.setText(format.format(date));
		super.reflesh();
	}

	public void SetListener(RenderList.RenderObjectListener listener) {
		this.listener = listener;
	}
}
