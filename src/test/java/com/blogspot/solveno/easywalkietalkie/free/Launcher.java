/*
 * Runs MainActivity under Robolectric as a long-lived process. Before setup, it fakes a connected
 * Wi-Fi network, a task list with MainActivity on top, and sounds with a fixed length. After setup
 * it replays a connectivity broadcast, pins the local IP, and saves a picture of the main screen.
 * It then pumps the main looper in step with real time so that traffic from a peer gets handled.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * Starts the app in its host, Robolectric, as Android's launcher would, and keeps it running for
 * -Dseconds (default 60) so that a peer on this machine can call or chat with it over UDP on
 * 127.0.0.1. Not part of the test suite: run it with -Dtest=Launcher (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected TYPE_WIFI network is what the app sees when it checks connectivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(ctx, MainActivity.class);
        // Putting MainActivity at the top of the running tasks makes the app treat itself as in
        // the foreground. MainScreenTest shows a notice appears when another component is on top.
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Every sound reports 1000 ms of length and no preparation delay, so the shadow
        // MediaPlayer can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // -Dstore overrides where update checks go. Without it they go to port 8080 on this
        // machine.
        Globales.url_store_app_details = System.getProperty("store", "http://127.0.0.1:8080/store/apps/details?id=");

        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The broadcast is sent after setup, so the activity's registered receiver handles the
        // faked connected network.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // This is set after the looper has handled the broadcast, so the address printed and used
        // for peers is 127.0.0.1.
        Globales.locaWiFiIP = "127.0.0.1";

        View window = app.getWindow().getDecorView();
        // The decor view has a real size only after setup. NATIVE graphics mode makes draw produce
        // actual pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: target/main-screen.png");
        System.out.println("Current contact: " + (Globales.currentContact == null ? "none" : Globales.currentContact.name));
        System.out.println("Wi-Fi state: " + Globales.wifiState + ", IP " + Globales.locaWiFiIP + ", UDP " + Globales.localUDPControlPort + "/" + Globales.localUDPAudioPort);
        System.out.println("Bluetooth state: " + Globales.bluetoothState);

        // -Dseconds must parse as an integer. For example, 60 gives an end time 60 000 ms from
        // now.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 10 ms and runs what is due. The real 10 ms sleep
            // keeps that clock close to wall time and lets socket threads deliver their work.
            looper.idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
