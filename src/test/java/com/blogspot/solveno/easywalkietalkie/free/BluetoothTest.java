/*
 * Robolectric tests of the Bluetooth screen and of chat and calls over an RFCOMM link. The shadow
 * adapter has a paired Bob and an unpaired Eve. The other phone is played through a shadow
 * BluetoothSocket: bytes fed into its input stream reach the app's reading thread, and what the
 * app writes lands in the socket's output sink. Incoming links come from the server socket the app
 * opened on start. Outgoing ones are watched by taking Bob's socket from the shadow and waiting
 * until the app has connected it.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppCase {
    static final String BOB_MAC = "AA:BB:CC:DD:EE:01";
    static final String EVE_MAC = "AA:BB:CC:DD:EE:02";
    BluetoothAdapter adapter;
    BluetoothDevice bob, eve;

    @Before
    public void radio() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = shadowOf(adapter);
        // This name and address make up the header text the screen test checks.
        adapter.setName("MyPhone");
        radio.setAddress("00:11:22:33:44:55");
        radio.setEnabled(true);
        bob = adapter.getRemoteDevice(BOB_MAC);
        shadowOf(bob).setName("Bob's phone");
        eve = adapter.getRemoteDevice(EVE_MAC);
        shadowOf(eve).setName("Eve");
        // Only Bob is paired, so the known-device list starts with him alone.
        radio.setBondedDevices(Collections.singleton(bob));
    }

    static void peerSends(BluetoothSocket link, String text) throws IOException {
        // The bytes fed here are what the app's reading thread gets from in.read.
        shadowOf(link).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** What the app wrote on the link since the last call. */
    static String appSent(BluetoothSocket link) throws IOException {
        InputStream sink = shadowOf(link).getOutputStreamSink();
        // It waits until the app has written something, then reads all that is there, so two
        // writes in a row come back joined.
        waitFor("the app's answer", () -> { try { return sink.available() > 0; } catch (IOException e) { return false; } });
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static BluetoothSocket outgoingLink() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOB_MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    BluetoothConfigActivity openBluetoothScreen() {
        app.findViewById(R.id.bluetooth_button).performClick();
        // The intent the button started is used to build the screen, as Android would.
        return Robolectric.buildActivity(BluetoothConfigActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void screenListsPairedAndScannedDevicesAndAddsTheChosenOne() throws Exception {
        start(false);
        BluetoothConfigActivity screen = openBluetoothScreen();
        assertEquals("NAME: MyPhone\nMAC: 00:11:22:33:44:55", ((TextView) screen.findViewById(R.id.bt_config_textView1)).getText().toString());
        Spinner devices = screen.findViewById(R.id.bt_config_spinner1);
        assertEquals("Bob's phone", devices.getAdapter().getItem(0));
        // With the adapter on, 4 s pass without the turn-on dialog.
        run(4000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        screen.findViewById(R.id.bt_config_scan_button).performClick();
        // The scan clears the list, so after Eve's broadcast she is the only entry and Bob is
        // gone.
        assertTrue(adapter.isDiscovering());
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, eve));
        idle();
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Eve", devices.getAdapter().getItem(0));
        // Eve is selected and added; the dialog's OK saves her name and MAC as the first contact.
        devices.setSelection(0);
        idle();
        screen.findViewById(R.id.bt_config_add_contact_button).performClick();
        click(latestDialog(), R.id.contact_edit_item_ok_button);
        assertEquals("Eve", Globales.contactsArrayList.get(0).name);
        assertEquals(EVE_MAC, Globales.contactsArrayList.get(0).macBluetooth);
    }

    @Test
    public void visibleCountsDownAndToggleSwitchesBluetooth() throws Exception {
        start(false);
        BluetoothConfigActivity screen = openBluetoothScreen();
        screen.findViewById(R.id.bt_config_visible_button).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        // The screen asks for 120 s of visibility.
        assertEquals(120, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // For a discoverable request, the result code is the granted duration, here 120.
        shadowOf(screen).receiveResult(ask, 120, null);
        Button visible = screen.findViewById(R.id.bt_config_visible_button);
        // The button text switches to a countdown, and the button stays disabled meanwhile.
        waitFor("the countdown", () -> visible.getText().toString().startsWith(string(R.string.bt_device_visible)));
        assertFalse(visible.isEnabled());

        screen.findViewById(R.id.bt_config_toggleButton).performClick();
        // The toggle turns the adapter off and sets bluetoothState back to -1.
        assertFalse(adapter.isEnabled());
        assertEquals(-1, Globales.bluetoothState);
    }

    @Test
    public void screenAsksToTurnBluetoothOn() {
        // The adapter is off before start, so after 4 s the screen asks to turn it on, and the
        // positive button does.
        shadowOf(adapter).setEnabled(false);
        start(false);
        openBluetoothScreen();
        run(4000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.bt_turn_on_q), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void callOverTheLinkToAContactThenTheLinkIsLost() throws Exception {
        // A contact with only a Bluetooth name and MAC; the app connects to it on start without
        // being asked.
        saveContacts("Bob\t\t\tBob's phone\t" + BOB_MAC + "\t");
        start(false);
        BluetoothSocket link = outgoingLink();
        waitFor("the link", link::isConnected);
        app.findViewById(R.id.call_button).performClick();
        // "CALL" is the first thing the app writes on the link.
        assertEquals("CALL", appSent(link));
        peerSends(link, "ACCEPT_INC_CALL");
        waitFor("the call", () -> Globales.appState == 4);
        run(100);
        assertEquals(1, Globales.bluetoothState);

        // Closing the feeder ends the app's input stream; read returns -1, and the link is handled
        // as lost.
        shadowOf(link).getInputStreamFeeder().close();
        waitFor("the loss", () -> string(R.string.bt_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        // The hang-up comes from a java.util.Timer, hence waitForLong.
        waitForLong(() -> Globales.appState == 1);
        assertEquals(string(R.string.talk_connection_lost), textOf(latestDialog()).trim());
    }

    @Test
    public void acceptedLinkCarriesChatCallAndTerminate() throws Exception {
        start(false);
        // deviceConnected makes the app's blocked accept return a socket to Eve.
        BluetoothSocket link = shadowOf(Globales.BT.serverSocket).deviceConnected(eve);
        waitFor("the link", () -> MainActivity.incommingContact != null);
        // Chat text arrives with transport=2 and Eve's MAC; the unknown sender becomes the first
        // contact.
        peerSends(link, "CHAT&transport=2&fromname=Eve&frommac=" + EVE_MAC + "&&text=" + Chat.encodeChatText("hi"));
        waitFor("the chat", () -> Globales.chatArrayList.size() == 1);
        assertEquals("hi", Globales.chatArrayList.get(0).text);
        assertEquals(EVE_MAC, Globales.contactsArrayList.get(0).macBluetooth);

        peerSends(link, "CALL");
        waitFor("the ringing", () -> Globales.appState == 3);
        click(latestDialog(), R.id.incomming_call_acceptButton);
        // Accepting on the ringing dialog writes ACCEPT_INC_CALL on the link.
        assertEquals("ACCEPT_INC_CALL", appSent(link));
        run(500);
        assertEquals(4, Globales.appState);
        peerSends(link, "TERMINATE");
        // TERMINATE from the peer ends the call and appState goes back to 1.
        waitFor("the hang-up", () -> Globales.appState == 1);
    }

    @Test
    public void connectingGivesUpAfterThreeTries() throws Exception {
        saveContacts("Bob\t\t\tBob's phone\t" + BOB_MAC + "\t");
        BluetoothSocket link = outgoingLink();
        // The socket is prepared before start, so every connect to Bob fails with this exception.
        shadowOf(link).setConnectException(new IOException("refused"));
        link.close();
        start(false);
        app.findViewById(R.id.call_button).performClick();
        // The app retries until it shows the give-up text; by then appState is back at 1 and the
        // try counter reads 3 again.
        waitFor("the give-up", () -> latestDialog() != null
                && textOf(latestDialog()).trim().equals(string(R.string.bt_unable_connect)));
        assertEquals(1, Globales.appState);
        assertEquals(3, MainActivity.connectTries);
    }

}
