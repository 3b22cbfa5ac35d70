/*
 * Drives the Wi-Fi setup screen against a loopback peer on port 4004: a connectivity broadcast
 * shows this device's IP and MAC, a scan sends SCAN to the subnet broadcast address and fills the
 * spinner from the NACS replies, and the chosen device becomes a contact. It also checks the
 * no-answer message, that a peer's SCAN gets a NACS reply, and the prompt and toggle that switch
 * Wi-Fi.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WifiScreenTest extends AppCase {

    /**
     * Under Robolectric the click only records the intent, so the activity is built from it by
     * hand and taken through its lifecycle to resumed.
     */
    WifiConfigActivity openWifiScreen() {
        app.findViewById(R.id.wifi_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        onTop(WifiConfigActivity.class);
        return Robolectric.buildActivity(WifiConfigActivity.class, started).setup().get();
    }

    static WifiManager wifiManager() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void scanListsEachAnsweringDeviceOnceAndAddsTheChosenOne() throws Exception {
        start(true);
        WifiConfigActivity screen = openWifiScreen();
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("IP: " + Networking.Utils.getIPAddress(true) + "\nMAC: " + Networking.Utils.getMACAddress(context()),
                ((TextView) screen.findViewById(R.id.wifi_config_textView1)).getText().toString());
        Globales.locaWiFiIP = "127.0.0.1";

        DatagramSocket broadcast = peer("127.0.0.255", 4004);
        DatagramSocket peer = peer(PEER_IP, 4004);
        screen.findViewById(R.id.wifi_config_scan_button).performClick();
        assertTrue(receive(broadcast, "SCAN").startsWith("SCAN&fromip=127.0.0.1&"));
        // The same device answers twice, yet the spinner must list it once; the sleep and idle let
        // any late second update land before the count is checked again.
        for (int i = 0; i < 2; i++) send(peer, "NACS&fromip=" + PEER_IP + "&frommac=" + PEER_MAC + "&", 4004);
        Spinner devices = screen.findViewById(R.id.wifi_config_spinner1);
        waitFor("the answer", () -> devices.getAdapter().getCount() == 1);
        Thread.sleep(200);
        idle();
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(PEER_IP, devices.getAdapter().getItem(0));
        // A second scan must start a fresh list rather than add the device again.
        screen.findViewById(R.id.wifi_config_scan_button).performClick();
        receive(broadcast, "SCAN");
        send(peer, "NACS&fromip=" + PEER_IP + "&frommac=" + PEER_MAC + "&", 4004);
        waitFor("the answer to the second scan", () -> devices.getAdapter().getCount() == 1);

        devices.setSelection(0);
        idle();
        // Confirming the contact dialog stores the scanned device's MAC and IP and closes the
        // screen.
        screen.findViewById(R.id.wifi_config_add_contact_button).performClick();
        click(latestDialog(), R.id.contact_edit_item_ok_button);
        assertEquals(1, Globales.contactsArrayList.size());
        assertEquals(PEER_MAC, Globales.contactsArrayList.get(0).macWifi);
        assertEquals(PEER_IP, Globales.contactsArrayList.get(0).ipWifi);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanWithNoAnswerSaysNoneFoundAndPeersScanIsAnswered() throws Exception {
        start(true);
        WifiConfigActivity screen = openWifiScreen();
        screen.findViewById(R.id.wifi_config_scan_button).performClick();
        // Three seconds of looper time pass the scan's wait with no reply, so the not-found
        // message is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(string(R.string.wf_devices_not_found), textOf(latestDialog()).trim());

        DatagramSocket peer = peer(PEER_IP, 4004);
        // The app answers a peer's SCAN with NACS and its own IP and MAC, even while this screen
        // is open.
        send(peer, "SCAN&fromip=" + PEER_IP + "&", 4004);
        assertEquals("NACS&fromip=127.0.0.1&frommac=" + Globales.locaWiFiMAC + "&", receive(peer, "NACS"));
    }

    @Test
    public void screenAsksToTurnWifiOnAndToggleSwitchesIt() throws Exception {
        wifiManager().setWifiEnabled(false);
        start(false);
        WifiConfigActivity screen = openWifiScreen();
        // With Wi-Fi off, after four seconds of looper time the screen asks to turn it on; yes
        // switches it on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.wf_turn_on_q), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wifiManager().isWifiEnabled());

        network(true);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Once the network reports connected the state reads 0, and the toggle turns Wi-Fi off
        // again.
        assertEquals(0, Globales.wifiState);
        screen.findViewById(R.id.wifi_config_toggleButton).performClick();
        assertFalse(wifiManager().isWifiEnabled());
    }
}
