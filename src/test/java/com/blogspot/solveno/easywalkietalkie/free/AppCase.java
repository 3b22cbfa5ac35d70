/*
 * Base of the Robolectric tests. Before each test it puts the app's static fields back to their
 * defaults, and after it closes the UDP listener, the audio streaming and the peer sockets. The
 * helpers script a run: saveContacts and savePreference write the preferences the app reads on
 * start, network and onTop fake connectivity and the task on top, start builds MainActivity, and
 * idle, run and waitFor drive the main looper while the app's real threads work. The peer uses
 * real UDP sockets on other loopback addresses, bound to the app's own port.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its launcher does and plays the other phone on this machine. The app keeps its
 * state in statics, which outlive a test, so each test starts from the defaults.
 */
public abstract class AppCase {
    /**
     * A second loopback address, so the peer can bind the app's port beside the app.
     */
    static final String PEER_IP = "127.0.0.2";
    static final String PEER_MAC = "02:00:00:00:00:02";

    ActivityController<MainActivity> controller;
    MainActivity app;
    final ArrayList<DatagramSocket> peerSockets = new ArrayList<>();

    @Before
    public void resetApp() {
        // Every sound the app plays is given 1000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The store link points at port 9 on this machine, so no test leaves it.
        Globales.url_store_app_details = "http://127.0.0.1:9/store/apps/details?id=";
        Globales.wifiState = -1;
        Globales.bluetoothState = -1;
        Globales.appState = 0;
        Globales.appMode = 1;
        Globales.currentContact = null;
        Globales.lastContactIndexArrayList = -1;
        Globales.ContactsSerial = "";
        Globales.contactsArrayList = null;
        Globales.talkMode = 1;
        Globales.useVolumeButtonsToTalk = false;
        Globales.promptForHelp = true;
        Globales.sendTextWithEnterKey = true;
        Globales.chatTextSize = 0;
        Globales.chatTimeSize = 0;
        Globales.locaWiFiIP = "";
        Globales.locaWiFiMAC = "";
        Globales.AppInBackground = false;
        Globales.userEventsHistory = "";
        MainActivity.helpTimer = null;
        ToastClass.dialog = null;
        MainActivity.connectTries = 3;
        // These fields are private, so they are reset through reflection.
        ReflectionHelpers.setStaticField(MainActivity.class, "buttonContactListTouched", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "buttonTalkTouched", false);
        WifiConfigActivity.wiFiTimer = null;
        WifiConfigActivity.stopScanWiFiTimer();
        BluetoothConfigActivity.bluetoothTimer = null;
        Contactos.clearWifiScanList();
        Contactos.clearBluetoothScanList();
    }

    @After
    public void stopApp() throws Exception {
        MainActivity.stopLostConnectionTimer();
        // The listening socket is closed as well, so the next test can bind the same port again.
        if (Globales.localUDPControl != null) {
            Globales.localUDPControl.stopListen();
            DatagramSocket listening = ReflectionHelpers.getStaticField(UDP.class, "socket_listen");
            if (listening != null) listening.close();
        }
        AudioStreaming.StopReceiving();
        AudioStreaming.StopStreaming();
        // The peers are closed so their addresses are free for the next test.
        for (DatagramSocket s : peerSockets) s.close();
    }

    /** The contacts saved before the app starts: name, ipWifi, macWifi, nameBT, macBT, photo. */
    void saveContacts(String... lines) {
        String serial = "";
        // Each contact line ends with a newline. For example, "Bob\t\t\tBob's phone\tMAC\t" leaves
        // the WiFi IP, the WiFi MAC and the photo empty.
        for (String line : lines) serial += line + "\n";
        savePreference("contacts", serial);
    }

    static void savePreference(String key, String value) {
        // This file name is the one the default shared preferences use. commit writes
        // synchronously, so the app finds the value when it starts.
        context().getSharedPreferences(context().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi up or down, and the app's screen on top, as the launcher sets them. */
    static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // null means no active network, which Networking.getNetworkType reports as "None".
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void onTop(Class<?> activity) {
        onTop(new ComponentName(context(), activity));
    }

    static void onTop(ComponentName activity) {
        // A single running task with this activity on top, so a lookup of the running tasks finds
        // it there.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    MainActivity start(boolean wifi) {
        network(wifi);
        onTop(MainActivity.class);
        // setup takes the activity through create, start and resume, so its screen is ready on
        // return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        // Any default uncaught-exception handler left after start-up is removed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (wifi) {
            // With WiFi up, a connectivity broadcast is sent and the looper is idled, so receivers
            // react before the test goes on.
            context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
        Globales.locaWiFiIP = "127.0.0.1";
        Globales.locaWiFiMAC = "02:00:00:00:00:01";
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock and main looper run on by ms, as the launcher keeps them running. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 10 s of real time. Each 10 ms sleep also moves the looper clock on by 10
        // ms, so delays the app posts run out as they would.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            run(10);
        }
    }

    /** Waits on real time for the app's java.util.Timer, which the looper's clock doesn't drive. */
    static void waitForLong(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        // Unlike waitFor, it keeps going until the 20 s deadline and only then asserts, once.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            run(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A UDP socket of the peer, bound to ip:port beside the app's own. */
    DatagramSocket peer(String ip, int port) throws Exception {
        DatagramSocket s = new DatagramSocket(null);
        // Address reuse lets the peer bind a port the app already holds on another address.
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(ip, port));
        // A 20 ms timeout keeps receive short, so receive() can go on driving the looper between
        // tries.
        s.setSoTimeout(20);
        peerSockets.add(s);
        return s;
    }

    static void send(DatagramSocket from, String text, int port) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
    }

    /** The next datagram that starts with prefix, idling the app while waiting. */
    static String receive(DatagramSocket s, String prefix) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < deadline) {
            run(10);
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // A timeout just loops; datagrams with another prefix are skipped.
            try { s.receive(p); } catch (SocketTimeoutException e) { continue; }
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            if (text.startsWith(prefix)) return text;
        }
        throw new AssertionError("no " + prefix + " arrived");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** All the text a view shows. */
    static String textOf(View v) {
        // Recurses through groups and puts a newline after each child; views that are neither text
        // nor groups give "", so callers trim the result.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String all = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all += textOf(((ViewGroup) v).getChildAt(i)) + "\n";
        return all;
    }

    static String textOf(Dialog d) {
        // The decor view holds the whole dialog, title and buttons included.
        return textOf(d.getWindow().getDecorView());
    }

    static String string(int id) {
        return context().getString(id);
    }

    static void click(Dialog d, int id) {
        // Idling runs what the click posted before the test goes on.
        d.findViewById(id).performClick();
        idle();
    }
}
