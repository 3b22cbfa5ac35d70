/*
 * Plays the remote handset through a loopback UDP socket on port 4004 to drive the call states end
 * to end: the PING/GNIP handshake, CALL, accept, cancel, reject, no answer, push-to-talk audio on
 * port 4005 and hang-up. Globales.appState is polled as the state: 2 while an outgoing call waits,
 * 3 while ringing, 4 in a call and 1 once a call is over or refused. Network work runs on other
 * threads, so waitFor polls for each state and the main looper is idled before the UI is checked.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiCallTest extends AppCase {
    /**
     * Socket bound at the contact's address PEER_IP and port 4004, where the app sends its control
     * messages.
     */
    DatagramSocket peer;

    @Before
    public void bobIsAContact() throws Exception {
        // One contact line, tab-separated: name, IP, MAC and three empty fields.
        saveContacts("Bob\t" + PEER_IP + "\t" + PEER_MAC + "\t\t\t");
        start(true);
        peer = peer(PEER_IP, 4004);
    }

    /**
     * A call starts with a PING carrying the app's IP and MAC; only after the peer's GNIP reply
     * does the app send CALL, whose text is returned.
     */
    String callAndGetCall() throws Exception {
        app.findViewById(R.id.call_button).performClick();
        assertEquals("PING&fromip=127.0.0.1&frommac=" + Globales.locaWiFiMAC + "&", receive(peer, "PING"));
        send(peer, "GNIP", 4004);
        return receive(peer, "CALL");
    }

    static String outgoingText() {
        return ((TextView) latestDialog().findViewById(R.id.outgoing_call_actionTextView)).getText().toString();
    }

    void inCall() throws Exception {
        callAndGetCall();
        send(peer, "ACCEPT_INC_CALL", 4004);
        waitFor("the call", () -> Globales.appState == 4);
        // Runs the main-looper work posted when the call connects, so the talk button is shown
        // before the caller checks the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void outgoingCallConnectsWhenThePeerAccepts() throws Exception {
        assertEquals("CALL", callAndGetCall());
        assertEquals(string(R.string.talk_outgoing_call), outgoingText());
        assertEquals(2, Globales.appState);
        send(peer, "ACCEPT_INC_CALL", 4004);
        waitFor("the call", () -> Globales.appState == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, app.findViewById(R.id.talk_button).getVisibility());
        assertEquals(1, Globales.wifiState);
    }

    @Test
    public void outgoingCallIsCancelledOrRejected() throws Exception {
        callAndGetCall();
        // Cancelling our own call sends CANCEL_OUT_CALL; the peer's CANCEL_INC_CALL is how a
        // rejection arrives, and the outgoing dialog stays up to say so.
        click(latestDialog(), R.id.outgoing_call_cancelButton);
        assertEquals("CANCEL_OUT_CALL", receive(peer, "CANCEL"));
        assertEquals(1, Globales.appState);

        callAndGetCall();
        send(peer, "CANCEL_INC_CALL", 4004);
        waitFor("the rejection", () -> Globales.appState == 1);
        assertEquals(string(R.string.talk_call_rejected), outgoingText());
    }

    @Test
    public void outgoingCallThatGetsNoAnswerSaysSoAfter15Seconds() throws Exception {
        app.findViewById(R.id.call_button).performClick();
        receive(peer, "PING");
        long start = System.currentTimeMillis();
        // The peer never sends GNIP, so the app gives up by itself; this waits in real time and
        // allows a second of slack under the 15 seconds.
        waitForLong(() -> Globales.appState == 1);
        assertTrue(System.currentTimeMillis() - start >= 14000);
        assertEquals(string(R.string.target_doesnt_respond), textOf(latestDialog()).trim());
    }

    void ring() throws Exception {
        // The peer announces itself with PING, the app answers GNIP, and only then does CALL make
        // it ring.
        send(peer, "PING&fromip=" + PEER_IP + "&frommac=" + PEER_MAC + "&", 4004);
        receive(peer, "GNIP");
        send(peer, "CALL", 4004);
        waitFor("the ringing", () -> Globales.appState == 3);
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ring();
        Dialog ringing = latestDialog();
        assertEquals("Bob", ((TextView) ringing.findViewById(R.id.incomming_call_contactNameTextView)).getText().toString());
        waitFor("the vibration", () -> shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The first ringtone player is kept, then the ringer is started again while still ringing;
        // accepting must leave that first player released and the static reference cleared, so no
        // player is left running.
        MediaPlayer firstRing = ReflectionHelpers.getStaticField(Sounds.class, "mMediaPlayer");
        LibApp.startRinger(app);
        click(ringing, R.id.incomming_call_acceptButton);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstRing).getState());
        assertNull(ReflectionHelpers.getStaticField(Sounds.class, "mMediaPlayer"));
        assertEquals("ACCEPT_INC_CALL", receive(peer, "ACCEPT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, Globales.appState);
        assertEquals(View.VISIBLE, app.findViewById(R.id.talk_button).getVisibility());
    }

    @Test
    public void incomingCallIsRejectedOrCancelledByThePeer() throws Exception {
        ring();
        click(latestDialog(), R.id.incomming_call_cancelButton);
        assertEquals("CANCEL_INC_CALL", receive(peer, "CANCEL"));
        // Rejecting must release the latest wake lock the app took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, Globales.appState);

        // A second CALL rings without a new PING, since the peer is already known from the first
        // ring.
        send(peer, "CALL", 4004);
        waitFor("the ringing", () -> Globales.appState == 3);
        Dialog ringing = latestDialog();
        send(peer, "CANCEL_OUT_CALL", 4004);
        waitFor("the peer's cancel", () -> Globales.appState == 1);
        assertFalse(ringing.isShowing());
    }

    @Test
    public void talkStreamsTheMicrophoneWhilePressedAndPlaysWhatArrives() throws Exception {
        // Fake microphone: each read waits 20 ms, which paces the sending loop, and fills the
        // buffer with 7s so the sent audio is recognizable.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(20);
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
        DatagramSocket audio = peer(PEER_IP, 4005);
        inCall();

        View talk = app.findViewById(R.id.talk_button);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        audio.setSoTimeout(5000);
        audio.receive(p);
        // While pressed, audio goes out in 1024-byte datagrams of the microphone data.
        assertEquals(1024, p.getLength());
        assertEquals(7, buf[0]);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(AudioStreaming.status_sending);

        byte[] voice = new byte[1024];
        Arrays.fill(voice, (byte) 5);
        // The voice packet is resent on each poll, as the first may arrive before the receiver is
        // ready; the loop ends once the speaker has played something.
        waitFor("the speaker", () -> {
            try {
                audio.send(new DatagramPacket(voice, voice.length, InetAddress.getByName("127.0.0.1"), 4005));
            } catch (Exception e) { throw new RuntimeException(e); }
            return played.size() > 0;
        });

        // Mode 2 latches: with volume buttons enabled, each volume key release turns sending on,
        // then off.
        app.findViewById(R.id.talk_mode_toggle_button).performClick();
        assertEquals(2, Globales.talkMode);
        Globales.useVolumeButtonsToTalk = true;
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(AudioStreaming.status_sending);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(AudioStreaming.status_sending);
    }

    @Test
    public void hangUpSendsTerminateAndPeersTerminateEndsTheCall() throws Exception {
        inCall();
        // In a call the call button hangs up and sends TERMINATE; a TERMINATE from the peer ends
        // the call too and also resets wifiState to 0.
        app.findViewById(R.id.call_button).performClick();
        assertEquals("TERMINATE", receive(peer, "TERMINATE"));
        assertEquals(1, Globales.appState);

        inCall();
        send(peer, "TERMINATE", 4004);
        waitFor("the hang-up", () -> Globales.appState == 1);
        assertEquals(0, Globales.wifiState);
    }
}
