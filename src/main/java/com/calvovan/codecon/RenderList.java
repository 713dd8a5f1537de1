/*
 * Adapter for a chat list whose rows are the RenderObject views themselves. addItem turns each
 * incoming JSON message into a text, file or place row according to its type field. File rows are
 * also kept in a map by uid, so later messages for the same file update one row. getView calls
 * reflesh and hands back the stored view, so any recycled view passed in goes unused.
 */
package com.calvovan.codecon;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RenderList extends BaseAdapter
{	
	protected List<RenderObject> models = null;
	protected Map<Integer, FileRender> files = null;
	private Context context = null;
	/**
	 * Passed to message and file rows so they can report save requests.
	 */
	private RenderObjectListener listener = null;

	public RenderList(Context context, RenderObjectListener listener)
	{
		models = new ArrayList<RenderObject>();
		files = new HashMap<Integer, FileRender>();

		this.context = context;
		this.listener = listener;
	}

	public void clear()
	{
		models.clear();
		files.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return models.size();
	}

	@Override
	public RenderObject getItem(int index)
	{
		return models.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent)
	{
		RenderObject model = getItem(index);

		model.reflesh();
		return model;
	}

	/**
	 * Does something only when isLeft is false: it vibrates for 1000 ms, then plays the default
	 * notification sound on the notification stream if the device has one.
	 */
	public void SoundPlay(boolean isLeft)
	{
		if(!isLeft)
		{
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);

			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(notification != null)
			{
				Ringtone r = RingtoneManager.getRingtone(context, notification);

				if(r != null)
				{
					r.setStreamType(AudioManager.STREAM_NOTIFICATION);
					r.play();
				}
			}
		}
	}

	public static class RenderObject extends LinearLayout
	{
		/**
		 * Formats the row time as hours and minutes, for example 14:05.
		 */
		public SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		public enum ConType {RECEIVER, SEND}

		public ConType conType;
		protected int type;
		protected Date date;

		public RenderObject(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
		}

		public RenderObject(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public RenderObject(Context context)
		{
			super(context);
		}

		public void load(JSONObject msg, ConType conType) throws JSONException
		{
			// The date key holds milliseconds since the epoch. date stays null until load runs, so
			// getTimestamp and any reflesh that reads the date need load to have run first.
			long timestamp = msg.getLong("date");
			date = new Date(timestamp);

			type = msg.getInt("type");

			this.conType = conType;
		}

		public int getType()
		{
			return type;
		}

		public long getTimestamp()
		{
			return date.getTime();
		}

		public Date getDate()
		{
			return date;
		}

		public void reflesh()
		{}
	}

	public void addItem(Object obj, boolean isLeft)
	{
		JSONObject msg = (JSONObject)obj;
		RenderObject.ConType conType;

		if(isLeft)
			conType = RenderObject.ConType.RECEIVER;
		else
			conType = RenderObject.ConType.SEND;

		try
		{
			// Type 1 is a text message, 2 a place and 3 a file chunk. Any other value adds no row
			// but still notifies the list.
			int type = msg.getInt("type");

			if(type == 1)
			{
				MessageRender model = new MessageRender(context);
				model.load(msg, conType);
				model.SetListener(listener);
				model.reflesh();
				models.add(model);

				SoundPlay(isLeft);
			}
			else if(type == 3)
			{
				int uid = msg.getInt("uid");
				FileRender model;

				// A repeated uid reuses the existing row, so a file adds one row and plays the
				// sound only for its first message. Every message is then loaded into that same
				// row.
				if(files.containsKey(uid))
					model = files.get(uid);
				else
				{
					model = new FileRender(context);
					model.SetListener(listener);
					models.add(model);
					files.put(uid, model);

					SoundPlay(isLeft);
				}

				model.load(msg, conType);
				model.reflesh();
			}
			else if(type == 2)
			{
				// Place rows play no sound.
				PlaceRender model = new PlaceRender(context);
				model.load(msg, conType);
				model.reflesh();
				models.add(model);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a parse error, so the list redraws after every call.
			notifyDataSetChanged();
		}
	}

	public interface RenderObjectListener
	{
		public void FileSave(RenderObject object);
	}
}
