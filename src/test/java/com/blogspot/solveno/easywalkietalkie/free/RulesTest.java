/*
 * Checks the app's small rules with no peer device: how fields are read from the
 * ampersand-separated messages, the edge cases of the number and substring helpers, that the UDP
 * and audio listeners report datagram lengths and close their sockets on stop, and that settings
 * survive a save and load. Runs under Robolectric, so Android handlers and preferences work on the
 * JVM.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppCase {

    @Test
    public void fieldsAreReadFromAmpersandSeparatedPairs() {
        // The empty pair between frommac and text is skipped, a missing key reads as an empty
        // string rather than null, and for a repeated key the last value wins ("a=1&a=2" gives
        // "2"); the text value keeps its 005 prefix and trailing NUL bytes until decodeChatText
        // turns it into "hello".
        String chat = "CHAT&transport=1&fromip=127.0.0.4&frommac=02:00:00:00:00:04&&text=005hello\0\0";
        assertEquals("1", Lib.getFieldValueFromUrl(chat, "transport", "&", "="));
        assertEquals("02:00:00:00:00:04", Lib.getFieldValueFromUrl(chat, "frommac", "&", "="));
        assertEquals("", Lib.getFieldValueFromUrl(chat, "fromname", "&", "="));
        assertEquals("", Lib.getFieldValueFromUrl("SCAN&fromip=&", "fromip", "&", "="));
        assertEquals("2", Lib.getFieldValueFromUrl("a=1&a=2", "a", "&", "="));
        assertEquals("hello", Chat.decodeChatText(Lib.getFieldValueFromUrl(chat, "text", "&", "=")));
    }

    @Test
    public void numbersAndSubstringsHaveSafeEdges() {
        // Bad, empty or null input parses to 0 instead of throwing, and Strings.parseInt gives 0
        // for the decimal "1.5" the same way.
        assertEquals(-12, Integers.parseInt("-12"));
        assertEquals(0, Integers.parseInt("12a"));
        assertEquals(0, Integers.parseInt(""));
        assertEquals(0, Integers.parseInt(null));
        assertEquals(1450000000000L, Integers.parseLong("1450000000000"));
        assertEquals(Integer.valueOf(0), Strings.parseInt("1.5"));
        // first clips to the string's length ("GN" with 4 stays "GN"), while last gives an empty
        // string when asked for more than there is, and substr gives empty for an empty range or a
        // start past the end.
        assertEquals("PI", Strings.first("PING", 2));
        assertEquals("GN", Strings.first("GN", 4));
        assertEquals("", Strings.first("", 4));
        assertEquals("", Strings.last("ab", 3));
        assertEquals("", Strings.substr("abc", 2, 2));
        assertEquals("", Strings.substr("abc", 4));
        // ceros pads with leading zeros to the width but never cuts a longer number: 7 at width 3
        // is 007, 1234 stays 1234.
        assertEquals("007", Lib.ceros(7, 3));
        assertEquals("1234", Lib.ceros(1234, 3));
        assertTrue(Lib.isIpValid("127.0.0.2"));
        assertFalse(Lib.isIpValid("127.0.0.256"));
        assertFalse(Lib.isIpValid("Bob"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Lib.md5("a"));
        assertArrayEquals(new String[]{"a1", "b2"}, Strings.splitstr("a1xb2", "x"));
    }

    @Test
    public void listenersReportEachDatagramsLengthAndGiveTheirSocketsBack() throws Exception {
        ArrayList<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { got.add(Message.obtain(m)); }
        };
        // Binding port 0 and closing the probe yields a free port number for UDP to bind itself.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        UDP udp = new UDP(port);
        udp.startListen(handler, 7);
        waitFor("the bind", () -> listening() != null && listening().isBound());
        DatagramSocket peer = peer("127.0.0.1", 0);
        send(peer, "PING", port);
        waitFor("the datagram", () -> !got.isEmpty());
        // arg1 carries the received datagram's length, 4 for PING.
        assertEquals(4, got.get(0).arg1);
        DatagramSocket socket = listening();
        udp.stopListen();
        assertTrue(socket.isClosed());

        ArrayList<Throwable> crashes = new ArrayList<>();
        // A send to a port with no listener must not kill its sending thread: any uncaught
        // exception lands in crashes, and the 200 ms sleep gives that thread time to run before
        // the handler is removed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        new UDP(port).sendByteArray(new byte[]{1});
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(crashes.isEmpty());

        AudioStreaming.currentTransport = 1;
        AudioStreaming.StartReceiving();
        waitFor("the audio socket", () -> AudioStreaming.socket != null && AudioStreaming.socket.isBound());
        socket = AudioStreaming.socket;
        AudioStreaming.StopReceiving();
        assertTrue(socket.isClosed());
    }

    /**
     * Reads UDP's private static listening socket, which stays null until the listening thread has
     * created it.
     */
    static DatagramSocket listening() {
        return ReflectionHelpers.getStaticField(UDP.class, "socket_listen");
    }

    @Test
    public void settingsAreSavedAndLoadedBack() {
        new Settings(context());
        Globales.contactsArrayList = new java.util.ArrayList<>();
        Globales.contactsArrayList.add(new Contactos.Contact("Bob", "", PEER_IP, PEER_MAC, "", ""));
        Globales.lastContactIndexArrayList = 0;
        Globales.talkMode = 2;
        Globales.sendTextWithEnterKey = false;
        Globales.incommingChatSoundUri = "content://media/internal/audio/media/7";
        Globales.chatTimeSize = 2;
        Settings.SaveDefaults(true);

        // Every field is changed before loading, so the asserts only pass if the saved values
        // really came back from storage.
        Globales.lastContactIndexArrayList = -1;
        Globales.talkMode = 1;
        Globales.sendTextWithEnterKey = true;
        Globales.incommingChatSoundUri = "";
        Globales.chatTimeSize = 0;
        Globales.contactsArrayList.clear();
        Settings.LoadDefaults();
        assertEquals(0, Globales.lastContactIndexArrayList);
        assertEquals(2, Globales.talkMode);
        assertFalse(Globales.sendTextWithEnterKey);
        assertEquals("content://media/internal/audio/media/7", Globales.incommingChatSoundUri);
        assertEquals(2, Globales.chatTimeSize);
        assertEquals("Bob", Globales.contactsArrayList.get(0).name);

        // A stored talk mode of 7 is not accepted: loading falls back to mode 1.
        Settings.SaveStringPreference("pref_talk_mode", "7");
        Settings.LoadDefaults();
        assertEquals(1, Globales.talkMode);
    }
}
