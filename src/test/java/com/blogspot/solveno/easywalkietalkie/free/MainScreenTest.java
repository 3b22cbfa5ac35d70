/*
 * Tests the main screen of MainActivity, started through the shared AppCase helpers. It covers
 * loading contacts and settings, transport icons, the UDP handshake on port 4004, the settings
 * screen, the menus, the about and volume dialogs, the sliding panel and mode switch, and the exit
 * prompt. It also covers the background notification, the custom toasts and the crash handler.
 * Assertions read the shared Globales fields, the saved preferences, and the intents the activity
 * starts.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppCase {

    static int imageOf(MainActivity app, int id) {
        // The resource a drawable was created from identifies which icon an image button shows,
        // such as the enabled or plain Wi-Fi icon.
        return shadowOf(((ImageButton) app.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startLoadsSettingsAndContactsShowsTransportsAndListens() throws Exception {
        saveContacts("Bob\t" + PEER_IP + "\t" + PEER_MAC + "\t\t\t");
        savePreference("pref_talk_mode", "2");
        // Bluetooth is enabled before start, so the Bluetooth icon is already the enabled one when
        // the screen comes up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(true);
        assertEquals("Bob", ((Button) app.findViewById(R.id.contact_list_button)).getText().toString());
        assertEquals(2, Globales.talkMode);
        assertEquals(R.drawable.ic_wifi_enabled, imageOf(app, R.id.wifi_button));
        assertEquals(R.drawable.ic_bluetooth_enabled, imageOf(app, R.id.bluetooth_button));
        assertEquals(R.drawable.call_button_enabled, imageOf(app, R.id.call_button));
        assertTrue(((LinearLayout) app.findViewById(R.id.advLayout)).getChildAt(0) instanceof AdView);

        DatagramSocket peer = peer(PEER_IP, 4004);
        // A PING names the sender's IP and MAC as &-terminated key=value fields. A listening app
        // answers with "GNIP" to the same port.
        send(peer, "PING&fromip=" + PEER_IP + "&frommac=" + PEER_MAC + "&", 4004);
        assertEquals("GNIP", receive(peer, "GNIP"));

        // Losing the network only shows once the connectivity broadcast is handled, which turns
        // the Wi-Fi icon back to the plain one.
        network(false);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.drawable.ic_wifi, imageOf(app, R.id.wifi_button));
    }

    @Test
    public void settingsReachGlobalesAndAreSaved() {
        start(true);
        shadowOf(app).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(app).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        PreferenceActivity screen = settings.get();
        // Every listed key must be present on the settings screen, and the failure names the
        // missing key.
        for (String key : new String[]{"pref_talk_mode", "pref_use_volume_buttons", "pref_talk_notify_with_sound", "pref_talk_notify_sound",
                "pref_talk_notify_with_vibration", "pref_talk_screen_activate", "pref_chat_send_with_enter_key", "pref_chat_notify_with_sound",
                "pref_chat_notify_sound", "pref_chat_notify_with_vibration", "pref_chat_text_size", "pref_chat_time_size",
                "pref_screen_always_active", "pref_prompt_for_help"})
            assertNotNull(key, screen.findPreference(key));
        // Writing the preferences directly updates Globales at once, with "2" turned into the int
        // 2. Pausing and stopping works the other way and saves Globales.chatTimeSize as the
        // string "1".
        screen.getPreferenceScreen().getSharedPreferences().edit()
                .putString("pref_chat_text_size", "2").putBoolean("pref_use_volume_buttons", true).commit();
        assertEquals(2, Globales.chatTextSize);
        assertTrue(Globales.useVolumeButtonsToTalk);
        Globales.chatTimeSize = 1;
        settings.pause().stop();
        assertEquals("1", Settings.GetStringPreference("pref_chat_time_size", ""));
    }

    @Test
    public void menusOpenSettingsHelpAndStorePages() {
        start(true);
        app.findViewById(R.id.config_button).performClick();
        shadowOf(app).clickMenuItem(R.id.help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The help list has five entries. The title of entry 1 confirms the order that the later
        // clickOnItem indexes rely on.
        assertEquals(5, shadowOf(help).getAdapter().getCount());
        assertEquals(string(R.string.help_menu_send_query), ((MenuItem) shadowOf(help).getAdapter().getItem(1)).getTitle().toString());

        shadowOf(help).clickOnItem(1);
        // The started intent is a chooser that carries the real SEND intent under EXTRA_INTENT.
        Intent query = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, query.getAction());
        assertEquals(Globales.email_autor, query.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(app).clickMenuItem(R.id.help);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));

        shadowOf(app).clickMenuItem(R.id.help);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("market://play.google.com/store/apps/developer?id=" + Globales.autor,
                shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aboutShowsVersionAndOpensStorePages() {
        start(true);
        shadowOf(app).clickMenuItem(R.id.about);
        Dialog about = latestDialog();
        // "1.0" is the version Robolectric reports for the app.
        assertEquals("Walkie Talkie 1.0", ((TextView) about.findViewById(R.id.about_textView1)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_textView2)).getText().toString().startsWith(Globales.copyright));
        click(about, R.id.about_rate_app_button);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getData().toString());

        shadowOf(app).clickMenuItem(R.id.about);
        click(latestDialog(), R.id.about_more_apps_button);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("developer?id=" + Globales.autor));

        shadowOf(app).clickMenuItem(R.id.about);
        click(latestDialog(), R.id.about_updates_button);
        // The update button first shows the "searching" message while the check runs.
        assertEquals(string(R.string.check_update_searching), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(app).clickMenuItem(R.id.about);
        about = latestDialog();
        click(about, R.id.about_close_button);
        assertFalse(about.isShowing());
    }

    @Test
    public void volumeBarsSetTheThreeStreams() {
        start(true);
        app.findViewById(R.id.volume_button).performClick();
        Dialog volume = latestDialog();
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) volume.findViewById(R.id.volume_ringtone_seekBar)).setProgress(3);
        ((SeekBar) volume.findViewById(R.id.volume_notification_seekBar)).setProgress(2);
        ((SeekBar) volume.findViewById(R.id.volume_voice_seekBar)).setProgress(1);
        // Each bar writes its progress straight into its stream, so 3, 2 and 1 come back
        // unchanged.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void panelSlidesAndModesSwapLayouts() {
        start(true);
        View panel = app.findViewById(R.id.top_layout_bottom);
        app.findViewById(R.id.toggle_layer_imageview).performClick();
        // Hiding only takes effect once the slide animation has run. Showing makes the panel
        // visible at once, and its animation then runs to swap the arrow icon.
        showFrames(400);
        assertEquals(View.GONE, panel.getVisibility());
        app.findViewById(R.id.toggle_layer_imageview).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        showFrames(400);
        assertEquals(R.drawable.double_arrow_up, shadowOf(((android.widget.ImageView) app.findViewById(R.id.toggle_layer_imageview)).getDrawable()).getCreatedFromResId());

        // Chat mode hides the talk layout and shows the text entry. Talk mode brings the talk
        // layout back and hides the chat list.
        app.findViewById(R.id.chat_mode_button).performClick();
        assertEquals(View.GONE, app.findViewById(R.id.talk_mode_layout).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.chat_mode_send_text_layout).getVisibility());
        assertEquals(R.drawable.chat_mode_on, imageOf(app, R.id.chat_mode_button));
        app.findViewById(R.id.talk_mode_button).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.talk_mode_layout).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.chat_listView).getVisibility());
    }

    /** The screen is drawn as time passes, which is what runs a view's animation. */
    void showFrames(int ms) {
        View screen = app.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // For ms = 400 the loop runs at t = 0, 50, …, 400. That is nine steps and 450 ms of looper
        // time, each followed by a drawn frame.
        for (int t = 0; t <= ms; t += 50) {
            run(50);
            screen.draw(new Canvas(frame));
        }
        idle();
    }

    @Test
    public void backAsksThenFinishes() {
        start(true);
        app.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.exit_app), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void noticeShowsWhileInBackgroundAndGoesOnReturn() {
        start(true);
        NotificationManager notices = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A launcher component on top makes the stop count as going to the background, which posts
        // one notice. With MainActivity back on top, restarting clears it.
        onTop(new ComponentName("com.example.launcher", "com.example.launcher.Home"));
        controller.pause().stop();
        assertEquals(1, shadowOf(notices).size());
        onTop(new ComponentName(app, MainActivity.class));
        controller.restart();
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void aNewToastTakesTheOldOnesPlaceAndKeepsItsOwnTime() {
        start(true);
        // The second toast replaces the first after 3 s. It keeps its own time from when it was
        // shown: still up after 2 s, gone after 4 s.
        ToastClass.show(app, R.layout.talk_connection_lost);
        Dialog first = latestDialog();
        run(3000);
        ToastClass.show(app, R.layout.target_dont_respond);
        Dialog second = latestDialog();
        assertFalse(first.isShowing());
        run(2000);
        assertTrue(second.isShowing());
        run(2000);
        assertFalse(second.isShowing());
    }

    @Test
    public void crashSendsAReportByEmailAndExits() {
        start(true);
        Globales.userEventsHistory = "aaab";
        // The handler is read from the activity's private field, so it can be called with a
        // made-up exception.
        Thread.UncaughtExceptionHandler crash = ReflectionHelpers.getField(app, "_unCaughtExceptionHandler");
        // System.exit is turned into an exception so the test process survives, and all other
        // permission checks pass. The handler must exit with status 2.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            crash.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the app should exit");
        } catch (SecurityException exit) {
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The report goes to the author's address. Its body starts with "Android ", has a "version
        // 1.0" line and the exception, and ends with the user events history.
        Intent report = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = report.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(Globales.email_autor, report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(body.startsWith("Android "));
        assertTrue(body.contains("\nversion 1.0\n"));
        assertTrue(body.contains("IllegalStateException: boom"));
        assertTrue(body.endsWith("aaab"));
    }
}
