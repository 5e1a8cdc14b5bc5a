/*
 * Shows a station web page and a play/stop control for a radio stream that plays in a separate
 * bound foreground service. On start the activity binds to and starts StreamService with the
 * stream URL as an extra. Once connected it sends START_PLAYER, and the Play and Stop buttons send
 * START_PLAYER and STOP_PLAYER as Message codes. The service answers through replyMessenger with
 * the player's state or an error text, which HandlerStreamingMsg turns into button visibility and
 * a status label. The notification channel is created in onCreate, before onStart starts the
 * service that posts a notification on it.
 */
package ve.com.globalhost.hot94fm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity implements View.OnClickListener {
    private ImageButton btnPlay, btnStop;
    private TextView txtStatus, txtMarquee;
    private WebView myWebView;

    // Service Stream
    Messenger streamService = null;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in stopStreamService;
     * sendMessageToService and startStreamService both check it, so a later onStart after the
     * connection does not bind again.
     */
    boolean mBound = false;

    // Stream URL
    private String urlStream = "https://stream.radio.example:9016/stream";
    // Station URL
    private String UrlEstacion = "https://www.radio.example/launchers/station/index.php";

    // Station Name
    private String nombreEstacion = "HOT 94 FM CENTER";

    // Class HandlerStreamingMsg for Reply Messages
    class HandlerStreamingMsg extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The service puts its reply under the key value: either the player's playback state
            // as a decimal string or an error message.
            String data = msg.getData().getString("value");

            // The codes match ExoPlayer's Player states (1 idle, 2 buffering, 3 ready, 4 ended);
            // for example a ready state arrives as "3", which hides Play and shows Stop.
            if (data.contentEquals("3")) {
                // playing
                btnPlay.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.VISIBLE);
                txtStatus.setText(R.string.text_playing);
            } else if (data.contentEquals("1") || data.contentEquals("4")) {
                // idle or ended
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                txtStatus.setText(R.string.text_stopped);
            } else if (data.contentEquals("2")) {
                // Buffering
                txtStatus.setText(R.string.text_buffering);
            } else {
                // Any other text is an error message from the player, so it is shown as a toast
                // and the buttons keep their current visibility.
                Toast.makeText(MainActivity.this, "Error: " + data, Toast.LENGTH_LONG).show();
            }

        }
    }


    // Reference Handler Reply Messages from Service Stream
    Messenger replyMessenger = new Messenger(new HandlerStreamingMsg());

    /**
     * The same object is passed to bindService and unbindService, which is what lets the unbind
     * match the earlier bind.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder the service returned from onBind, so Messages sent through it reach
            // the service's IncomingActionPlayerHandler.
            streamService = new Messenger(service);
            // The flag must be true before the next call, since sendMessageToService drops
            // messages while it is false.
            mBound = true;
            // Initialize Player
            sendMessageToService(StreamService.START_PLAYER);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Release Player
            sendMessageToService(StreamService.RELEASE_PLAYER);
            streamService = null;
            mBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnPlay = findViewById(R.id.btnPlay);
        btnStop = findViewById(R.id.btnStop);
        txtStatus = findViewById(R.id.lblStatus);
        myWebView = findViewById(R.id.webview);

        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        // Station Name
        txtMarquee = findViewById(R.id.txtStationName);
        // A MARQUEE-ellipsized single-line TextView only scrolls while selected; without this the
        // station name would just be cut off.
        txtMarquee.setSelected(true);
        txtMarquee.setEllipsize(TextUtils.TruncateAt.MARQUEE );
        txtMarquee.setSingleLine( true );
        txtMarquee.setText(nombreEstacion);

        // Open Browser with Web Site
        openBrowser();

        // Notification Channel
        createNotificationChannel();
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground; startStreamService checks mBound to decide
        // whether to bind.
        super.onStart();
        // Start Stream Service
        startStreamService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; at its first page the task goes to the background
        // instead of finishing the activity, so the service stays bound and the stream keeps
        // playing.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        }else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop Stream Service
        stopStreamService();
    }

    // Start Stream Service
    private void startStreamService() {
        // check if the service is already bound
        if (!mBound) {
            // The service reads this extra in onBind; the same intent is used for binding and
            // starting, so both name the same component.
            Intent intent = new Intent(this, StreamService.class);
            intent.putExtra("urlStream", urlStream);
            // Bind Service
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
            // Start Service
            ContextCompat.startForegroundService(this, intent);
        }
    }


    // Stop Stream Service
    private void stopStreamService() {
        // Stopped and unbound, the service is destroyed and releases its player.
        if (mBound) {
            stopService(new Intent(this, StreamService.class));
            // Unbind Service
            unbindService(connection);
            // Cleared here because onServiceDisconnected is not called for a normal unbind, so the
            // flag would otherwise stay true.
            mBound = false;
        }
    }

    // Send Messages to the Stream Service
    private void sendMessageToService(int intValueToSend) {
        // Without a connection the request is silently dropped, for example a Play tap before
        // onServiceConnected has run.
        if (mBound) {
            // Send data as an Integer
            Message msg = Message.obtain(null, intValueToSend, 0, 0);
            // Add the reply Messenger
            msg.replyTo = replyMessenger;

            try {
                // The code travels in msg.what, which the service's handler switches on, and
                // replyTo gives the service the Messenger to answer on.
                streamService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Notification Channel
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id streamingHDChannel must match the id StreamService uses when it
            // builds its foreground notification.
            CharSequence name = nombreEstacion;
            String description = "Streaming HD";
            // Low importance shows the ongoing notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("streamingHDChannel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the two buttons register this listener; any other id matches no case and does
            // nothing.
            switch (v.getId()) {
                case R.id.btnPlay:
                    sendMessageToService(StreamService.START_PLAYER);
                    break;
                case R.id.btnStop:
                    sendMessageToService(StreamService.STOP_PLAYER);
                    break;
            }
        } catch (Exception ee) {
            Toast.makeText(this, "Error: " + ee.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    // Open Browser with Web Site
    private void openBrowser() {
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing any of these substrings anywhere is handed to an external app
                // through ACTION_VIEW; for example a facebook link opens outside, while any other
                // link loads inside the WebView.
                if (url.contains("instagram") || url.contains("facebook") || url.contains("twitter") || url.contains("youtube")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                        // Reached when startActivity fails, such as when no installed app can
                        // handle the link.
                        Toast.makeText(MainActivity.this, "No es posible abrir enlace", Toast.LENGTH_SHORT).show();
                    }

                    // The load is cancelled by returning true, so the WebView stays on its page.
                    return true;
                } else {
                    // False lets the WebView load the link itself.
                    return false;
                }
            }

        });
        // Loads the station page; later navigation from it goes through the client set above.
        myWebView.loadUrl(UrlEstacion);
    }
}
