/*
 * Tests the help menu's update check and the help prompts offered after start. For the update
 * check, a local HTTP server from StorePage publishes a chosen version, and
 * Globales.url_store_app_details is pointed at it. The check answers asynchronously, so each test
 * waits for its toast or dialog before asserting. The installed version is "1.0", as the offer's
 * message shows. The server is kept in a field so closeStore can stop it after every test.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import storepage.StorePage;

@RunWith(RobolectricTestRunner.class)
public class HelpAndUpdateTest extends AppCase {
    HttpServer store;

    @After
    public void closeStore() {
        // store is null when a test never published, such as the unreachable-store case before its
        // second check.
        if (store != null) store.stop(0);
    }

    void storePublishes(String version) throws Exception {
        store = StorePage.start(0, context().getPackageName(), version);
        // The port is read back from the running server, and the app's query ends with "?id=" for
        // the package name to be appended.
        Globales.url_store_app_details = "http://127.0.0.1:" + store.getAddress().getPort() + "/store/apps/details?id=";
    }

    void checkUpdatesFromTheHelpMenu() {
        shadowOf(app).clickMenuItem(R.id.help);
        // Item 2 of the help list is the update check. MainScreenTest uses items 1, 3 and 4 for
        // the query, share and developer page entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() throws Exception {
        start(true);
        storePublishes("1.1");
        checkUpdatesFromTheHelpMenu();
        waitFor("the answer", () -> string(R.string.check_update_available).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(offer).getMessage().toString();
        assertTrue(message.contains(string(R.string.check_update_you_are_using) + " 1.0\n"));
        assertTrue(message.contains(string(R.string.check_update_new_version_available1) + " 1.1 "));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void sameStoreVersionIsUpToDateAndTheSilentCheckSaysNothing() throws Exception {
        // The store is published before start, so any check made at startup also finds "1.0".
        // Exactly one toast afterwards shows that such a check stayed silent, and the toast comes
        // from the menu check alone.
        storePublishes("1.0");
        start(true);
        checkUpdatesFromTheHelpMenu();
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.check_update_you_are_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void unreachableStoreIsReportedAndAnOlderStoreVersionIsNotOffered() throws Exception {
        // No store is running yet, so the menu check cannot reach one and reports failure with a
        // toast.
        start(true);
        checkUpdatesFromTheHelpMenu();
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.check_update_failed), ShadowToast.getTextOfLatestToast());

        // Installed "1.10" against published "1.9" must count as up to date. A plain text
        // comparison would call "1.9" newer, while comparing the parts by number gives 10 > 9. The
        // wait is for a second toast, because the first one is still the latest until then.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "1.10";
        storePublishes("1.9");
        checkUpdatesFromTheHelpMenu();
        waitFor("the answer", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(string(R.string.check_update_you_are_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoContactsHelpOneIsOfferedAndItsButtonsLead() {
        start(true);
        // Ten seconds of looper time pass before the "need help?" question is expected to be
        // showing. With no saved contacts, the question leads to help one.
        run(10000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.help_need_help_q), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog help1 = latestDialog();
        click(help1, R.id.help1_add_wifi_button);
        assertEquals(WifiConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(help1.isShowing());

        // The add-Wi-Fi button closed help one, so help one is built again directly to test its
        // other button.
        new ContextualHelp(app, 1);
        click(latestDialog(), R.id.help1_more_help_button);
        Dialog help2 = latestDialog();
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off first, so the assertion shows that it was the help button that
        // turned it back on.
        wifi.setWifiEnabled(false);
        click(help2, R.id.help2_turn_wifion_button);
        assertTrue(wifi.isWifiEnabled());

        new ContextualHelp(app, 2);
        click(latestDialog(), R.id.help2_icon_reference);
        Dialog help3 = latestDialog();
        assertTrue(textOf(help3).contains(string(R.string.help3_ref_hangup)));
        click(help3, R.id.help3_close_button);
        assertFalse(help3.isShowing());
    }

    @Test
    public void withNoTransportHelpTwoIsOffered() {
        saveContacts("Bob\t" + PEER_IP + "\t" + PEER_MAC + "\t\t\t");
        // With a contact saved but start(false), help two is offered instead. Its Bluetooth button
        // must enable the default adapter.
        start(false);
        run(10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog help2 = latestDialog();
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        click(help2, R.id.help2_turn_bton_button);
        assertTrue(radio.isEnabled());
        assertEquals(0, Globales.bluetoothState);

    }

    @Test
    public void noHelpIsOfferedWhenTheSettingIsOff() {
        // The flag goes into the default shared preferences file (package name plus
        // "_preferences") before start. It must already be off when the app reads it.
        context().getSharedPreferences(context().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("pref_prompt_for_help", false).commit();
        start(false);
        run(10000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
