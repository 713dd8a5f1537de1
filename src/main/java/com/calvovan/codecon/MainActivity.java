/*
 * Chat screen used after login. Text typed in the input panel is sent as a JSON message, and a
 * picked file is uploaded on an UploadThread. The server echoes messages back through Receiver,
 * which adds them to the RenderList adapter as sent or received items. The thread field is a busy
 * flag: it is set when an upload starts and cleared in postEvent or on disconnect, and a new pick
 * is refused while it is set. Quitting asks for confirmation and then sends codecon/logout; the
 * server's logout event leads to Disconnect, which ends the activity.
 */
package com.calvovan.codecon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends Activity implements
        ServerConnection.ConnectListener, UploadThread.Listener {
    private ListView list = null;
    private RenderList adapter = null;
    private CInputPanel input = null;
    private CPlaceDialog place = null;
    private AlertDialog alertDialog = null;
    private UploadThread thread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.main);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        this.list = (ListView) this.findViewById(R.id.ctrlList);
        this.input = (CInputPanel) this.findViewById(R.id.ctrlInputPanel);

        // Save requests from file items are written under /sdcard/download/, and the toast shows
        // either the saved path or the error message that Save returns.
        this.adapter = new RenderList(this, new RenderList.RenderObjectListener() {
            @Override
            public void FileSave(RenderList.RenderObject model) {
                FileRender item = (FileRender) model;
                String fullPath = item.Save("/sdcard/download/");
                Toast.makeText(MainActivity.this, fullPath,
                        Toast.LENGTH_SHORT).show();
            }
        });
        this.list.setAdapter(this.adapter);

        input.SetOnListener(new CInputPanel.Listener() {
            @Override
            public void TextSend(CInputPanel panel) {
                Date date = new Date();
                String text = panel.GetText();
                // Empty text sends nothing and leaves the panel as it is.
                if (TextUtils.isEmpty(text))
                    return;

                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("content", text);
                    json.put("date", date.getTime());
                    // The message goes to the server with type 1; it is shown only when the server
                    // answers with codecon/message/send.
                    json.put("type", 1);
                    CodeConClient.connect.Send("codecon/message", json);
                    // The text is cleared only after Send returns; any exception leaves it in the
                    // panel.
                    panel.ClearText();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void FileClip(CInputPanel panel) {
                // Only one upload runs at a time: thread stays non-null until postEvent or
                // Disconnect clears it.
                if (thread != null) {
                    Toast.makeText(
                            MainActivity.this,
                            "Please, wait for previous upload process to finish.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");

                // The result arrives in onActivityResult under the same request code, 9999.
                MainActivity.this.startActivityForResult(intent, 9999);
            }
        });

        // The place dialog gets the saved state here and is told of onResume and onPause below.
        this.place = new CPlaceDialog(this, savedInstanceState);

        AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle("CodeCon");
        alertDialogBuilder.setMessage("Are you sure you want to quit");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes only asks the server to log out; the screen closes when
                        // codecon/logout arrives in Receiver and calls Disconnect.
                        CodeConClient.connect.Send("codecon/logout", false);
                    }
                });

        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();

        StartSound();
    }

    public void StartSound() {
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notification != null) {
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            if (r != null) {
                r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                r.play();
            }
        }
    }

    @Override
    protected void onResume() {
        // Takes over the shared connection's events from LoginActivity each time this screen comes
        // to the front.
        CodeConClient.connect.SetListener(MainActivity.this);
        if (place != null)
            this.place.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (place != null)
            this.place.onPause();
        super.onPause();
    }

    @Override
    public void Connect() {

    }

    @Override
    public void Reconnect() {

    }

    @Override
    public void Disconnect(boolean error) {
        // Clears the stored login code and interrupts any running upload before closing the
        // screen.
        CodeConClient.connect.SetCode(null);
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
        finish();
    }

    @Override
    public void Receiver(String event, Object data) {
        CodeConClient.Log(">>> " + event);

        if (event.equals("codecon/logout")) {
            this.Disconnect(false);
        } else if (event.equals("codecon/message/send")) {
            adapter.addItem(data, true);
        } else if (event.equals("codecon/message/receiver")) {
            adapter.addItem(data, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button and the back key both show the quit confirmation.
        switch (item.getItemId()) {
            case android.R.id.home:
                alertDialog.show();
                break;
            case R.id.mnuPlace:
                this.place.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        alertDialog.show();
    }

    /*
     * File sender.
     */
    public void SendFile(File file) {
        // Sets thread before starting it, which is the busy flag that FileClip checks.
        thread = new UploadThread(file, this);
        thread.start();
    }

    @Override
    public void preEvent() {

    }

    @Override
    public void postEvent() {
        // Clearing the flag here lets the next file be picked.
        thread = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            File file = null;
            // Content URIs are resolved to a file path through MediaStore's DATA column, and other
            // URIs use their path directly. Only the content branch applies the size limit.
            if (intent.getData().getScheme().equals("content")) {
                final String projection[] = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.TITLE
                };

                Cursor query = getContentResolver().query(intent.getData(), projection, null, null, null);
                // A null cursor means nothing can be resolved, so the pick is dropped;
                // super.onActivityResult is then skipped too.
                if (query == null) {
                    return;
                }

                if (query.moveToFirst()) {
                    int column;
                    column = query.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String path = query.getString(column);
                    file = new File(path);
                    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a larger file only shows a
                    // toast.
                    if (file.length() > (5 * 1024 * 1024)) {
                        Toast.makeText(this, "Your file exceeds the maximum upload size(5 MB)",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        SendFile(file);
                    }
                }
                // The cursor is closed whether or not a row was found.
                query.close();
            } else {
                file = new File(intent.getData().getPath());
                SendFile(file);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
