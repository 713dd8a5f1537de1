/*
 * Sends a file as a series of type 3 JSON messages on codecon/message, one per 4096-byte chunk.
 * Every message repeats the same uid and file details and adds the chunk with its offset and
 * length. Sends are spaced 100 ms apart. preEvent is called before reading, and postEvent after
 * the last chunk or after any failure.
 */
package com.calvovan.codecon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;

import org.json.JSONObject;

class UploadThread extends Thread
{
    public interface Listener
    {
        public void preEvent();
        public void postEvent();
    }

	private File file = null;
    private Listener listener = null;

	public UploadThread(File file, Listener listener)
	{
		this.file = file;
        this.listener = listener;
	}

	@Override
	public void run()
	{
		FileInputStream ios = null;
		try
		{
            listener.preEvent();

			JSONObject msg = new JSONObject();
            Date date = new Date();
			ios = new FileInputStream(file);

			byte [] buffer = new byte[4096];
			int offset = 0;
			int length;

			String name  = file.getName();
			long   size  = file.length();
			String extension = "";

			int pos = name.lastIndexOf(".");
			if(pos > 0)
			{
				// Splits at the last dot, so report.tar.gz gives name report.tar and extension gz.
				extension = name.substring(pos+1);
				name      = name.substring(0, pos);
			}

			//initailize
            msg.put("uid", date.getTime());
			msg.put("mime",    URLConnection.guessContentTypeFromName(file.getName()));
			msg.put("name",    name);
			msg.put("extension",   extension);
			msg.put("size",   size);
			msg.put("base64", false);
            // uid and date come from one Date, so both hold the start time, and the receiver
            // groups the chunks by uid.
            msg.put("date", date.getTime());
            msg.put("type", 3);

			while ((length = ios.read(buffer, 0, buffer.length)) != -1)
			{
				char[] temp = new char[length];

				// Each byte becomes one char from 0 to 255 (byte -61 becomes char 195), so the
				// string maps back to the bytes one to one.
				for (int i = 0; i < length; i++)
					temp[i] = (char) (buffer[i] & 0xFF);

				msg.put("buffer", new String(temp, 0, length));
				msg.put("offset", offset);
				msg.put("length", length);

				CodeConClient.connect.Send("codecon/message", msg);

				// Example: a 10000-byte file goes out as 4096, 4096 and 1808 bytes at offsets 0,
				// 4096 and 8192.
				offset += length;

				sleep(100);
			}

			ios.close();

            listener.postEvent();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				if (ios != null)
					ios.close();
			}
			catch (IOException ignored)
			{
			}
            listener.postEvent();
		}

		super.run();
	}
}
