/*
 * Shows a shared map location as a chat row. load reads coordinates, zoom and a name from a JSON
 * message, and initailize then picks a layout by direction and starts a background download of a
 * static map image. The image is set into the row's ImageView when it arrives. load must run
 * before reflesh, because reflesh writes into a label that only exists once initailize has
 * inflated the layout.
 */
package com.calvovan.codecon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceRender extends RenderList.RenderObject
{
	private View layout;
	private TextView lblName;
	private TextView lblDate;
	private ImageView imgPlace;

	private double lat;
	private double lng;
	private long zoom;
	private String name;

	private ImageLoadingTask task;

	/**
	 * The base fields (date, type, conType) are set first because initailize reads conType to
	 * choose the layout. A missing key throws JSONException before any view is built.
	 */
	public void load(JSONObject msg, ConType conType) throws JSONException
	{
		super.load(msg, conType);
		lat  = msg.getDouble("lat");
		lng  = msg.getDouble("lng");
		zoom = msg.getLong("zoom");
		name = msg.getString("name");

		initailize();
	}

	public void reflesh()
	{
		lblDate.setText(format.format(date));
	}

	public PlaceRender(Context context)
	{
		super(context);
	}

	public PlaceRender(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PlaceRender(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void initailize()
	{
		int id;

		// SEND uses the left layout, and every other direction uses the right one.
		if(conType == ConType.SEND)
			id = R.layout.place_render_left;
		else
			id = R.layout.place_render_right;

		layout = LayoutInflater.from(getContext()).inflate(id, this, true);

		lblDate = (TextView)layout.findViewById(R.id.lblDate);
		imgPlace = (ImageView)layout.findViewById(R.id.mapview);
		lblName = (TextView)layout.findViewById(R.id.lblName);

		task = new ImageLoadingTask();
		// Example: lat 40.4, lng -3.7 and zoom 15 give
		// center=40.4,-3.7&zoom=15&size=350x100&sensor=false.
		String url = "http://maps.google.com/maps/api/staticmap?";
		url += "center="+lat+","+lng;
		url += "&zoom="+zoom;
		url += "&size=350x100";
		url += "&sensor=false";

		// From API 11, plain execute runs tasks one at a time, so the thread pool lets several
		// rows fetch their maps in parallel.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		else
			task.execute(url);

		lblName.setText(name);
	}

	class ImageLoadingTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... stringURL) {

			CodeConClient.Log("++++ "+stringURL[0]);
			// Stays null on any network or stream error, so onPostExecute clears the image instead
			// of failing.
			Bitmap bmp = null;

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(stringURL[0]);

			try {
				InputStream in = httpClient.execute(request).getEntity().getContent();
				bmp = BitmapFactory.decodeStream(in);
				in.close();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bmp;
		}
		/**
		 * Runs on the UI thread, which is why imgPlace can be touched here.
		 */
		protected void onPostExecute(Bitmap result) {
			imgPlace.setImageBitmap(result);
			super.onPostExecute(result);
		}
	}
}
