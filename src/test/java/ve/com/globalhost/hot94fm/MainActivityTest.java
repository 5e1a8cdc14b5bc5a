/*
 * Robolectric tests that drive MainActivity together with a StreamService built by hand, which
 * plays from a local StreamServer through a fake MP3 decoder. Each test calls launch first, which
 * creates and binds the service and then sets up the activity; the helper methods only work after
 * that call. Playback runs on other threads, so await advances the main looper and sleeps until
 * the status label shows the expected text. The tests check the status label, button visibility,
 * the foreground notification, WebView link handling, back navigation and cleanup on destroy.
 */
package ve.com.globalhost.hot94fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application, used to read strings and the shadowed service, activity and
     * notification state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    /**
     * Set by launch; the tests use it to send start commands and to destroy the service.
     */
    private ServiceController<StreamService> service;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        // The device's MP3 decoder: each frame becomes its 1152 samples of 16-bit silence.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1)).build())
                .build());
        // The input buffer is consumed whole so the codec never sees leftover bytes, and each
        // output buffer is filled with zeros.
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4608,
                (ByteBuffer in, ByteBuffer out) -> {
                    in.position(in.limit());
                    out.put(new byte[2304]);
                }));
        // Port 0 lets the OS pick a free port; url() reports the port it chose.
        server = new StreamServer(0);
        // Starts the accept loop on its own daemon thread; each client gets a new thread.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server socket makes accept throw, which ends the accept loop; client threads
        // end when their client hangs up.
        server.close();
    }

    // Does the system's part: creates and binds StreamService with the stream URL, then starts MainActivity.
    private MainActivity launch(String url) {
        Intent intent = new Intent(app, StreamService.class).putExtra("urlStream", url);
        service = Robolectric.buildService(StreamService.class, intent).create();
        // After this, a bindService call for StreamService receives the binder of the instance
        // created above, so the activity talks to the same service object the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                service.get().onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    private TextView status() {
        return activity.get().findViewById(R.id.lblStatus);
    }

    private void await(int text) throws InterruptedException {
        // At most 300 rounds, each advancing the looper 50 ms of virtual time and sleeping 10 ms
        // of real time, so it gives up after about 3 s of real time.
        for (int i = 0; i < 300 && !status().getText().toString().equals(app.getString(text)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Fails with the label's last text if the loop ran out of rounds.
        assertEquals(app.getString(text), status().getText().toString());
    }

    /**
     * Arguments are View visibility constants such as View.VISIBLE or View.INVISIBLE.
     */
    private void assertButtons(int play, int stop) {
        assertEquals(play, activity.get().findViewById(R.id.btnPlay).getVisibility());
        assertEquals(stop, activity.get().findViewById(R.id.btnStop).getVisibility());
    }

    @Test
    public void launchShowsStationAndStartsForegroundService() {
        MainActivity main = launch(server.url());
        assertEquals("HOT 94 FM CENTER", ((TextView) main.findViewById(R.id.txtStationName)).getText().toString());
        WebView web = main.findViewById(R.id.webview);
        assertEquals("https://www.radio.example/launchers/station/index.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("streamingHDChannel") != null);

        // The activity started the service during setup with the station's fixed URL. Playback in
        // other tests instead uses the instance built in launch with the local server's URL.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), started.getComponent().getClassName());
        assertEquals("https://stream.radio.example:9016/stream", started.getStringExtra("urlStream"));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Delivers the activity's start intent with no flags and start id 1, which puts the
        // service in the foreground.
        service.withIntent(started).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("streamingHDChannel", notification.getChannelId());
        assertEquals("Streaming HD | En Vivo", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void playsOnConnect() throws Exception {
        launch(server.url());
        await(R.string.text_playing);
        assertButtons(View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void stopThenPlay() throws Exception {
        MainActivity main = launch(server.url());
        await(R.string.text_playing);
        main.findViewById(R.id.btnStop).performClick();
        await(R.string.text_stopped);
        assertButtons(View.VISIBLE, View.INVISIBLE);
        main.findViewById(R.id.btnPlay).performClick();
        await(R.string.text_playing);
    }

    @Test
    public void streamErrorShowsToastAndStops() throws Exception {
        // Binds a free port and releases it at once, so its URL points at a port with no listener.
        StreamServer nobody = new StreamServer(0);
        nobody.close();
        launch(nobody.url());
        await(R.string.text_stopped);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void socialLinksOpenOutsideOthersLoadInside() {
        MainActivity main = launch(server.url());
        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.radio.example/news"));
        // Lets back history exist, so the next assertion shows that a social link opens externally
        // without calling goBack.
        shadowOf(web).setCanGoBack(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.instagram.com/station"));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.instagram.com/station", view.getDataString());

        // Makes startActivity throw when no activity resolves the intent; the link is still
        // reported as handled and a toast is shown.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/station"));
        assertEquals("No es posible abrir enlace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInWebThenMovesTaskToBack() {
        MainActivity main = launch(server.url());
        WebView web = main.findViewById(R.id.webview);
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // Back with no web history moves the task to the background instead of finishing the
        // activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void closeStopsServiceAndReleasesPlayer() throws Exception {
        launch(server.url());
        await(R.string.text_playing);
        // Taken while playing; the assertions below show it is released only when the service
        // itself is destroyed.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Destroying the activity both unbinds and stops the service, but the service object stays
        // alive until it is destroyed below.
        activity.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(StreamService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
