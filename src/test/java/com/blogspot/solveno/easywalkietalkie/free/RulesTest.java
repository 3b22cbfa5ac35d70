package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppCase {

    @Test
    public void fieldsAreReadFromAmpersandSeparatedPairs() {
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
        assertEquals(-12, Integers.parseInt("-12"));
        assertEquals(0, Integers.parseInt("12a"));
        assertEquals(0, Integers.parseInt(""));
        assertEquals(0, Integers.parseInt(null));
        assertEquals(1450000000000L, Integers.parseLong("1450000000000"));
        assertEquals(Integer.valueOf(0), Strings.parseInt("1.5"));
        assertEquals("PI", Strings.first("PING", 2));
        assertEquals("GN", Strings.first("GN", 4));
        assertEquals("", Strings.first("", 4));
        assertEquals("", Strings.last("ab", 3));
        assertEquals("", Strings.substr("abc", 2, 2));
        assertEquals("", Strings.substr("abc", 4));
        assertEquals("007", Lib.ceros(7, 3));
        assertEquals("1234", Lib.ceros(1234, 3));
        assertTrue(Lib.isIpValid("127.0.0.2"));
        assertFalse(Lib.isIpValid("127.0.0.256"));
        assertFalse(Lib.isIpValid("Bob"));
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

        Settings.SaveStringPreference("pref_talk_mode", "7");
        Settings.LoadDefaults();
        assertEquals(1, Globales.talkMode);
    }
}
