package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.KeyEvent;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppCase {
    static final String ANN_MAC = "02:00:00:00:00:03";

    void startWithBobAndAnn(boolean wifi) {
        saveContacts("Ann\t127.0.0.3\t" + ANN_MAC + "\t\t\t", "Bob\t" + PEER_IP + "\t" + PEER_MAC + "\t\t\t");
        // Index 1 makes Bob the contact chat starts with.
        savePreference("last_contact_index", "1");
        start(wifi);
        app.findViewById(R.id.chat_mode_button).performClick();
    }

    EditText editor() {
        return app.findViewById(R.id.chat_mode_send_text_editText);
    }

    View rowOf(int position) {
        ListView list = app.findViewById(R.id.chat_listView);
        run(20);
        // The child index is relative to the first visible row; run(20) lays the list out first.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    void pick(int contact) {
        // The contact list opens on touch-down, not on a click.
        app.findViewById(R.id.contact_list_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ListView rows = latestDialog().findViewById(R.id.contact_list_ListView);
        // The row for that index is built from the adapter and clicked, which picks the contact.
        rows.getAdapter().getView(contact, null, rows).findViewById(R.id.contactItem).performClick();
        idle();
    }

    static void store(String convId, String text, int origin) {
        // Stored straight into the database with Ann as contact, under the given conversation id.
        Chat.ChatItem item = new Chat.ChatItem(text, origin, 0, new Contactos.Contact("Ann", "", "127.0.0.3", ANN_MAC, "", ""));
        item.convId = convId;
        Globales.chatDB.addChatMessage(item);
    }

    @Test
    public void chatSendsStoresAndReceivesMessages() throws Exception {
        startWithBobAndAnn(true);
        assertEquals(View.VISIBLE, app.findViewById(R.id.chat_listView).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.talk_mode_layout).getVisibility());
        View send = app.findViewById(R.id.chat_mode_send_text_button);
        assertFalse(send.isEnabled());
        // A peer on Bob's address at 4004 receives what the app sends to Bob.
        DatagramSocket peer = peer(PEER_IP, 4004);
        editor().setText("100% a+b");
        assertTrue(send.isEnabled());
        send.performClick();
        // "100% a+b" escapes to "100%25+a%2Bb", 12 characters, hence the prefix "012".
        assertEquals("CHAT&transport=1&fromip=127.0.0.1&frommac=" + Globales.locaWiFiMAC + "&&text=012100%25+a%2Bb", receive(peer, "CHAT"));
        assertEquals("100% a+b", ((TextView) rowOf(0).findViewById(R.id.chat_msg_textview)).getText().toString());
        // The message is stored under Bob's MAC as sent by "Me".
        assertTrue(Globales.chatDB.getChatConversationToString(PEER_MAC).endsWith(" - Me: 100% a+b\n"));
        assertEquals("", editor().getText().toString());
        editor().requestFocus();
        // A key typed while the activity has focus goes into the editor.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("a", editor().getText().toString());
        editor().setText("again");
        // Enter sends the text, since sendTextWithEnterKey is on by default; "again" has 5
        // characters, hence "005again".
        editor().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(receive(peer, "CHAT").endsWith("&text=005again"));

        send(peer(PEER_IP, 4099), "CHAT&transport=1&fromip=127.0.0.4&frommac=02:00:00:00:00:04&&text=" + Chat.encodeChatText("hey there"), 4004);
        waitFor("the stranger's message", () -> Globales.chatDB.getChatConversationToString("02:00:00:00:00:04").contains("hey there"));
        waitFor("the message shown", () -> !Globales.chatArrayList.isEmpty() && "hey there".equals(Globales.chatArrayList.get(0).text));
        assertEquals("127.0.0.4", Globales.currentContact.name);
        assertEquals(3, Globales.contactsArrayList.size());
        assertEquals(500, shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void chatWithoutTransportSaysSo() {
        startWithBobAndAnn(false);
        editor().setText("hello");
        app.findViewById(R.id.chat_mode_send_text_button).performClick();
        // Without WiFi the app shows a dialog and stores nothing.
        assertEquals(string(R.string.chat_no_wf_transport), textOf(latestDialog()).trim());
        assertEquals(0, Globales.chatArrayList.size());
    }

    @Test
    public void emoticonPickedFromTheAtlasGoesIntoTheMessageAndShows() throws Exception {
        startWithBobAndAnn(true);
        DatagramSocket peer = peer(PEER_IP, 4004);
        editor().setText("hi ");
        editor().setSelection(3);
        app.findViewById(R.id.chat_mode_emoticon_chooser_button).performClick();
        View atlas = latestDialog().findViewById(R.id.emoticonsAtlasImageView);
        // The touch point decides which cell of the atlas is chosen, and the click then inserts
        // its code.
        atlas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        atlas.performClick();
        assertEquals("hi <emt>0201</emt>", editor().getText().toString());
        // EmoticonHandler laid one ImageSpan over the code.
        assertEquals(1, editor().getText().getSpans(0, editor().length(), ImageSpan.class).length);

        app.findViewById(R.id.chat_mode_send_text_button).performClick();
        assertEquals("hi <emt>0201</emt>", Globales.chatArrayList.get(0).text);
        String sent = receive(peer, "CHAT");
        // The app's own datagram is echoed with Bob's IP and MAC, so it arrives as a message from
        // Bob.
        send(peer(PEER_IP, 4099), sent.replace("127.0.0.1", PEER_IP).replace(Globales.locaWiFiMAC, PEER_MAC), 4004);
        waitFor("the message back", () -> Globales.chatArrayList.size() == 2);
        assertEquals("hi <emt>0201</emt>", Globales.chatArrayList.get(1).text);
        for (int row = 0; row < 2; row++) {
            CharSequence shown = ((TextView) rowOf(row).findViewById(R.id.chat_msg_textview)).getText();
            // A shown row puts one character in place of the code and draws the image over it with
            // an ImageSpan.
            assertEquals("hi *", shown.toString());
            assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
        }

        app.findViewById(R.id.chat_mode_emoticon_chooser_button).performClick();
        atlas = latestDialog().findViewById(R.id.emoticonsAtlasImageView);
        run(20);
        // The atlas is 304 pixels wide here, and its bottom-right corner picks the last cell.
        assertEquals(304, atlas.getWidth());
        atlas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, atlas.getWidth() - 1, atlas.getHeight() - 1, 0));
        atlas.performClick();
        assertTrue(editor().getText().toString().endsWith("<emt>0703</emt>"));
    }

    @Test
    public void messageMenuDeletesEmptiesSharesAndInforms() throws Exception {
        startWithBobAndAnn(true);
        store(ANN_MAC, "first", 2);
        store(ANN_MAC, "second", 1);
        pick(0);
        waitFor("Ann's chat", () -> Globales.chatArrayList.size() == 2);

        rowOf(0).performLongClick();
        // A long click opens the message menu; item4 opens the message info.
        click(latestDialog(), R.id.chat_message_menu_item4);
        Dialog info = latestDialog();
        assertEquals("first", ((TextView) info.findViewById(R.id.chat_message_info_text)).getText().toString());
        assertEquals("Ann", ((TextView) info.findViewById(R.id.chat_message_info_contact_name)).getText().toString());
        assertEquals("WiFi, IP=127.0.0.3, MAC=" + ANN_MAC, ((TextView) info.findViewById(R.id.chat_message_info_transport)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.chat_message_info_datetime)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        rowOf(1).performLongClick();
        click(latestDialog(), R.id.chat_message_menu_item3);
        // Sharing starts a chooser, and the send intent it wraps sits in EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Each shared line reads "<time> - Ann: <text>".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("[^\n]* - Ann: first\n[^\n]* - Ann: second\n"));
        assertEquals(string(R.string.chat_share_subject) + " Ann", share.getStringExtra(Intent.EXTRA_SUBJECT));

        DatagramSocket ann = peer("127.0.0.3", 4004);
        editor().setText("third");
        app.findViewById(R.id.chat_mode_send_text_button).performClick();
        receive(ann, "CHAT");
        // The sent "third" is row 2, and deleting it removes it from the database.
        rowOf(2).performLongClick();
        click(latestDialog(), R.id.chat_message_menu_item1);
        assertFalse(Globales.chatDB.getChatConversationToString(ANN_MAC).contains("third"));

        rowOf(0).performLongClick();
        click(latestDialog(), R.id.chat_message_menu_item1);
        assertEquals(1, Globales.chatArrayList.size());
        assertEquals("second", Globales.chatArrayList.get(0).text);
        // After row 0 is deleted, the message left is renumbered to lineIndex 0.
        assertEquals(0, Globales.chatArrayList.get(0).lineIndex);
        assertFalse(Globales.chatDB.getChatConversationToString(ANN_MAC).contains("first"));

        rowOf(0).performLongClick();
        click(latestDialog(), R.id.chat_message_menu_item2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Emptying the conversation needs the confirmation dialog's positive button.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Globales.chatArrayList.size());
        assertEquals("", Globales.chatDB.getChatConversationToString(ANN_MAC));
    }

    @Test
    public void pickingAnotherContactInChatModeLoadsItsConversation() {
        startWithBobAndAnn(true);
        store(ANN_MAC, "from Ann's chat", 2);
        store(PEER_MAC, "from Bob's chat", 2);
        pick(0);
        waitFor("Ann's chat", () -> Globales.chatArrayList.size() == 1);
        assertEquals("from Ann's chat", Globales.chatArrayList.get(0).text);
        pick(1);
        waitFor("Bob's chat", () -> Globales.chatArrayList.size() == 1 && Globales.chatArrayList.get(0).text.equals("from Bob's chat"));
    }

    @Test
    public void chatTextEncodingCarriesItsEscapedLength() {
        assertEquals("010a+b%26c%3D", Chat.encodeChatText("a b&c="));
        assertEquals("a b&c=", Chat.decodeChatText(Chat.encodeChatText("a b&c=")));
        // Decoding reads the length prefix. "002" takes "ok" and ignores the NULs and junk after
        // it, a length beyond the text ("099short") gives what is there, and a prefix that is not
        // a number gives "".
        assertEquals("ok", Chat.decodeChatText("002ok\0\0\0junk"));
        assertEquals("short", Chat.decodeChatText("099short"));
        assertEquals("", Chat.decodeChatText("abc"));
    }

    @Test
    public void chatDatabaseKeepsEachConversationApart() {
        // A fresh list and database, without starting the activity.
        Globales.chatArrayList = new java.util.ArrayList<>();
        Globales.chatDB = new ChatSQLite(context());
        store("conv-a", "a1", 1);
        store("conv-b", "b1", 2);
        store("conv-a", "a2", 2);
        Globales.chatDB.loadChatToArrayList("conv-a");
        assertEquals(2, Globales.chatArrayList.size());
        assertEquals("a1", Globales.chatArrayList.get(0).text);
        // lineIndex is the position within the loaded conversation.
        assertEquals(1, Globales.chatArrayList.get(1).lineIndex);
        // The delete methods return the number of rows removed. After "a1" goes, one row of conv-a
        // is left, so deleting conv-a returns 1, and the empty id matches nothing and returns 0.
        assertEquals(1, Globales.chatDB.deleteChatMessageFromId(Globales.chatArrayList.get(0).lineId));
        assertEquals(1, Globales.chatDB.deleteChatConversation("conv-a"));
        Globales.chatDB.loadChatToArrayList("conv-a");
        assertEquals(0, Globales.chatArrayList.size());
        Globales.chatDB.loadChatToArrayList("conv-b");
        assertEquals("b1", Globales.chatArrayList.get(0).text);
        assertEquals(0, Globales.chatDB.deleteChatConversation(""));
    }
}
