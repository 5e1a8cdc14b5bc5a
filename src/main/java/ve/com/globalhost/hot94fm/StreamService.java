/*
 * Runs the radio stream in a foreground service driven by Messages from the bound activity.
 * onCreate builds one ExoPlayer with a listener, onBind stores the stream URL from the binding
 * intent and returns the Messenger binder, and onStartCommand posts the ongoing notification. Each
 * incoming code records the sender's replyTo and then starts, stops or releases the player. The
 * listener reports every state change or error back through that reply Messenger as a string under
 * the key value.
 */
package ve.com.globalhost.hot94fm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class StreamService extends Service {
    private MediaSource mediaSource;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private String urlStream;

    // Declare a response string to send to the activity
    public String responseData;

    // Reference to replyTo Messenger
    Messenger replyMessanger = null;

    // For reception of messages from the main activity, create a messenger that sends messages to a handler
    final Messenger mMessenger = new Messenger(new IncomingActionPlayerHandler());

    // Handlers Constants
    static final int START_PLAYER = 1;
    /**
     * Codes arrive in Message.what from MainActivity; their values are separate from the ExoPlayer
     * state numbers sent back in replies.
     */
    static final int STOP_PLAYER = 2;
    static final int RELEASE_PLAYER = 3;

    // Handles the player actions sent from the main activity
    class IncomingActionPlayerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_PLAYER:
                    // The latest command's replyTo replaces the stored one, so replies go to
                    // whichever client sent the last command.
                    replyMessanger = msg.replyTo;
                    startPlayer();
                    break;
                case STOP_PLAYER:
                    replyMessanger = msg.replyTo;
                    stopPlayer();
                    break;
                case RELEASE_PLAYER:
                    replyMessanger = msg.replyTo;
                    releasePlayer();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // receive the stream URL from MainActivity
        urlStream = intent.getStringExtra("urlStream");
        // startPlayer depends on this URL, and the activity sends START_PLAYER only after the bind
        // returns, so it is set by then.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // onCreate runs before onBind and onStartCommand, so the player already exists when the
        // first message arrives.
        super.onCreate();
        // Create the Player
        initializePlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "streamingHDChannel")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Streaming HD | En Vivo")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build();

        // Posting this notification with id 1 makes the service foreground, which a service
        // launched through startForegroundService has to do.
        startForeground(1, notification);

        // NOT_STICKY: if the process is killed, the system does not recreate the service by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release Player
        releasePlayer();
    }

    // Send Reply Messages
    private void sendMessage() {
        // Before the first command there is no reply target, so earlier state changes are not
        // delivered.
        if (replyMessanger != null) {

            try {
                Bundle bundle = new Bundle();
                bundle.putString("value", responseData);

                Message msg = new Message();
                msg.setData(bundle);

                replyMessanger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    // Initialize Player
    private void initializePlayer() {
        // A second call keeps the existing player instead of building another.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            // Because playWhenReady is set once here, each prepare in startPlayer starts playback
            // as soon as enough is buffered.
            player.setPlayWhenReady(true);
            // El dispositivo permanece activo durante la reproducción (Pantalla apagada)
            player.setHandleWakeLock(true);
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // playbackState is an int such as 3 for ready, sent as the string "3" for the
                    // activity's handler to compare.
                    responseData = String.valueOf(playbackState);
                    sendMessage();
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // The error text goes out in place of a state number, and the activity shows
                    // it as a toast.
                    responseData = error.getMessage();
                    sendMessage();
                }
            });

            // Every startPlayer call reuses this factory to open the stream URL.
            dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "Exoplayer-GlobalHostHD");
        }
    }

    // Start Stream Player
    public void startPlayer() {
        // Preparing is skipped while the player is READY, so Play during playback does nothing;
        // from idle after stopPlayer a new media source is built and prepared, which restarts the
        // stream.
        if ((player != null) && (player.getPlaybackState() != Player.STATE_READY)) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(urlStream));
            player.prepare(mediaSource);
        }
    }

    // Stop Stream Player
    public void stopPlayer() {
        // stop returns the player to the idle state, which reaches the activity as "1" and shows
        // Play again.
        player.stop();
    }

    // Release Player
    public void releasePlayer() {
        player.release();
        // With the field null, the null check in startPlayer skips playback from then on.
        player = null;
    }
}
