/*
 * Tests the contact list dialog and the static contact routines in Contactos. The list tests go
 * through the running MainActivity and check the shared list in Globales.contactsArrayList and the
 * saved "contacts" preference. The serialization and lookup tests skip the activity. They build a
 * Settings on the test context and replace the shared list themselves, because that list is static
 * and otherwise carries over between tests. Contacts are seeded as lines of six tab-separated
 * fields.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppCase {

    Dialog openContactList() {
        // The list button gets a raw ACTION_DOWN at (5,5) instead of performClick. That way the
        // button's touch handling, not a click listener, is what must open the dialog.
        app.findViewById(R.id.contact_list_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        return latestDialog();
    }

    static View row(Dialog list, int position) {
        ListView rows = list.findViewById(R.id.contact_list_ListView);
        // The row is built straight from the adapter with no recycled view. It exists even though
        // the ListView has never laid out its children. Clicks on its sub-views still reach the
        // handlers the adapter attached.
        return rows.getAdapter().getView(position, null, rows);
    }

    @Test
    public void listPicksRenamesAndRemovesContactsAndOpensTheAddScreens() {
        saveContacts("Ann\t127.0.0.3\t02:00:00:00:00:03\t\t\t", "Bob\t" + PEER_IP + "\t" + PEER_MAC + "\t\t\t");
        start(true);
        Dialog list = openContactList();
        assertEquals(2, ((ListView) list.findViewById(R.id.contact_list_ListView)).getAdapter().getCount());
        row(list, 1).findViewById(R.id.contactItem).performClick();
        idle();
        assertEquals("Bob", Globales.currentContact.name);
        // Picking row 1 makes Bob current and stores the index as the string "1" under
        // last_contact_index.
        assertEquals("1", Settings.GetStringPreference("last_contact_index", ""));

        // The list is opened and cancelled once before reopening, so the test shows the dialog can
        // be shown again after a cancel.
        openContactList().cancel();
        idle();
        list = openContactList();
        assertTrue(list.isShowing());
        row(list, 1).findViewById(R.id.contactEditIcon).performClick();
        idle();
        Dialog edit = latestDialog();
        EditText name = edit.findViewById(R.id.contact_edit_item_editText1);
        // An empty name is refused: OK leaves the edit dialog open, and only the second OK with
        // "Bobby" goes through.
        name.setText("");
        click(edit, R.id.contact_edit_item_ok_button);
        assertTrue(edit.isShowing());
        name.setText("Bobby");
        click(edit, R.id.contact_edit_item_ok_button);
        assertEquals("Bobby", Globales.contactsArrayList.get(1).name);
        assertTrue(Settings.GetStringPreference("contacts", "").contains("Bobby"));

        // Row 0 is Ann. The confirmation quotes the name in single quotes. After the positive
        // button, Bobby moves down to index 0.
        row(list, 0).findViewById(R.id.contactDeleteIcon).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("'Ann'"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Globales.contactsArrayList.size());
        assertEquals("Bobby", Globales.contactsArrayList.get(0).name);

        list.findViewById(R.id.contact_list_add_wf_contact).performClick();
        assertEquals(WifiConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The list is opened again before the Bluetooth add button is clicked. Each button click
        // must start its own config screen.
        openContactList().findViewById(R.id.contact_list_add_bt_contact).performClick();
        assertEquals(BluetoothConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsSurviveSerializationWithSeparatorsInTheirFields() {
        new Settings(context());
        Globales.contactsArrayList = new ArrayList<>();
        // The name holds a tab, a newline and an ampersand, which are the record's own separators.
        // The round trip only works if serialization protects them.
        Globales.contactsArrayList.add(new Contactos.Contact("Tab\there & new\nline", "content://photo/1", "127.0.0.9", "02:00:00:00:00:09", "", ""));
        Globales.contactsArrayList.add(new Contactos.Contact("Blue", "", "", "", "Blue's phone", "AA:BB:CC:DD:EE:09"));
        Contactos.SerializeContacts();
        Globales.contactsArrayList.clear();
        Contactos.UnserializeContacts();
        assertEquals(2, Globales.contactsArrayList.size());
        Contactos.Contact first = Globales.contactsArrayList.get(0);
        assertEquals("Tab\there & new\nline", first.name);
        assertEquals("content://photo/1", first.strPhotoUri);
        assertEquals("127.0.0.9", first.ipWifi);
        assertEquals("Blue's phone", Globales.contactsArrayList.get(1).nameBluetooth);

        // One line has five fields and the other has one, and neither yields a contact. The two
        // contacts loaded just before are gone too, so unserializing replaces the list rather than
        // appending to it.
        Globales.ContactsSerial = "only\tfive\tfields\t\t\nBad\n";
        Contactos.UnserializeContacts();
        assertEquals(0, Globales.contactsArrayList.size());
    }

    @Test
    public void lookupsByMacMatchEitherTransportAndFollowANewIp() {
        new Settings(context());
        Globales.contactsArrayList = new ArrayList<>();
        Globales.contactsArrayList.add(new Contactos.Contact("127.0.0.5", "", "127.0.0.5", "02:00:00:00:00:05", "", ""));
        Globales.contactsArrayList.add(new Contactos.Contact("Kim", "", "127.0.0.6", "02:00:00:00:00:06", "", ""));
        Globales.contactsArrayList.add(new Contactos.Contact("Lee", "", "", "", "Lee's", "AA:BB:CC:DD:EE:07"));

        // The probe has only a Bluetooth MAC, and it still finds Lee at index 2. A contact with
        // nothing set matches no one and gives -1.
        assertEquals(2, Contactos.getContactIndex(new Contactos.Contact("", "", "", "", "", "AA:BB:CC:DD:EE:07")));
        assertEquals(-1, Contactos.getContactIndex(new Contactos.Contact()));

        Contactos.Contact moved = Contactos.getContactFromMACAddress("02:00:00:00:00:05", 1, new String[]{"127.0.0.8", "02:00:00:00:00:05"});
        assertEquals("127.0.0.8", moved.name);
        assertEquals("127.0.0.8", Globales.contactsArrayList.get(0).ipWifi);
        Contactos.Contact kim = Contactos.getContactFromMACAddress("02:00:00:00:00:06", 1, new String[]{"127.0.0.9", "02:00:00:00:00:06"});
        assertEquals("Kim", kim.name);

        // For an unknown MAC on transport 2, a new contact is added whose name is taken from the
        // second entry of the info array. This grows the list from 2 to 3.
        Contactos.Contact stranger = Contactos.getContactFromMACAddress("AA:BB:CC:DD:EE:10", 2, new String[]{"AA:BB:CC:DD:EE:10", "Max"});
        assertEquals("Max", stranger.name);
        assertEquals(2, Contactos.getTransportType(stranger));
        assertEquals(3, Globales.contactsArrayList.size());
        // With transport 0 and no info array, an unknown MAC gives null.
        assertNull(Contactos.getContactFromMACAddress("AA:BB:CC:DD:EE:11", 0, null));
    }
}
