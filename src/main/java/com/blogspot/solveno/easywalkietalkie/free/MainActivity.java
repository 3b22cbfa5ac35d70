/*
 * Runs the app's one main screen, which places push-to-talk audio calls and exchanges text chat
 * with contacts over either Wi-Fi (UDP control and audio sockets) or Bluetooth. A single static
 * Handler, mainMsgHandler, receives events from the transports, the contact list and the
 * lost-connection timer. It drives a call state machine kept in Globales.appState (ready, calling,
 * ringing, busy), using readCommand to act on protocol text and sendCommand to answer over the
 * current contact's transport. Widgets, dialogs and ctx are static and are first assigned in
 * onCreate, and setInitialState then builds the UDP, Bluetooth, contact and chat objects, so both
 * must run before any message is handled. Screen refreshes always go through showCurrentContact,
 * checkStateTransport and setCallButtonState, which read the shared Globales fields rather than
 * taking arguments.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Nearly every member is static so that the handler, timers and other classes can reach the screen
 * without holding the instance. Each onCreate reassigns these statics, including ctx, so the most
 * recently created instance owns them.
 */
public class MainActivity extends Activity {
	/**
	 * Created and registered in setInitialState for connectivity changes, and unregistered in
	 * onDestroy, so onDestroy relies on setInitialState having run.
	 */
	private WifiReceiver myWifiReceiver = null;

    //*****Variables globales**************************************************************************
    static TimerClass helpTimer = null;
    /**
     * Chosen by startHelpTimer and passed to ContextualHelp: 0 means no prompt, 1 means the
     * contact list is empty, and 2 means contacts exist but both Wi-Fi and Bluetooth states are
     * -1.
     */
    static int helpNum = 0;
    /**
     * Remaining Bluetooth connect attempts for the call in progress. Each failed attempt while
     * calling lowers it, and it is reset to the maximum once it reaches zero, so every new call
     * starts with the full count.
     */
    static int connectTries = Globales.MAX_BT_CONNECT_TRIES;
    /**
     * Set to this activity in onCreate. Every static method uses it for resources, toasts and
     * dialogs and casts it to Activity, so it must be set before any of them runs.
     */
    static Context ctx;

    //*****Variables de controles**********************************************************************
    private static LinearLayout talk_mode_layout, chat_mode_send_text_layout;
    /**
     * Public and static so that chat code elsewhere can scroll it; this class points it at
     * Globales.chatConversationArrayAdapter in setInitialState.
     */
    public static ListView chat_listView;
    private static EditText chat_mode_send_text_editText;

    /**
     * Arrow image that toggleLayer flips between up and down once its slide animation ends.
     */
    private static ImageView toggle_layer_imageview;

    private static ToggleButton talk_mode_toggle_button;
    private static ImageButton wifi_button, bluetooth_button, call_button, talk_button, talk_mode_button, chat_mode_button, chat_mode_send_text_button, config_button, 
                               chat_mode_emoticon_chooser_button, volume_button;


    /**
     * Shows the current contact's name, a contact icon or photo on the left and a drop-down arrow
     * on the right, all set by showCurrentContact; touching it opens the contact list dialog.
     */
    static Button contactListButton;


    //*************Variables de Controlar los botones presionados**************************************
    public static final Handler mainMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 231 carries an Integer connection state in obj. For
            // BluetoothAdapter.STATE_ON the app becomes ready, reads the local Bluetooth name and
            // MAC, lists known devices and starts listening. It then connects at once when the
            // current contact uses transport 2.
            if (msg.what == 231) {
                int connectionState = (Integer) msg.obj;
                if (connectionState == BluetoothAdapter.STATE_ON) {
                    // userEventsHistory collects two-letter codes, one per user action or event,
                    // and is appended to the crash report built by the uncaught-exception handler
                    // below.
                    Globales.userEventsHistory += "dm";
                    Globales.appState = Globales.APP_READY;
                    Globales.bluetoothState = 0;
                    BluetoothConfigActivity.getLocalNameAndMACAddress();
                    Bluetooth.showKnownDevices();
                    MainActivity.checkStateTransport();
                    Globales.BT.startListen();
                    // bluetoothState was set to 0 a few lines up, so this check passes whenever
                    // the current contact uses transport 2.
                    if (Contactos.getTransportType(Globales.currentContact) == 2 && Globales.bluetoothState != -1) {
                        Globales.BT.connectToTargetMACAddress(Globales.currentContact.macBluetooth);
                    }
                    MainActivity.stopLostConnectionTimer();
                    // adIntersticialMostrado is cleared in onCreate, so the interstitial is shown
                    // at most once per onCreate, whichever transport comes up first; the Wi-Fi
                    // branch uses the same flag.
                    if (!Globales.adIntersticialMostrado && MainActivity.interstitial.isReady()) {
                        Globales.adIntersticialMostrado = true;
                        MainActivity.interstitial.show();
                        return;
                    }
                    return;
                }
                // Adapter switched off: the app drops to not-ready only if Wi-Fi is off too. The
                // order matters: with Wi-Fi already off, appState becomes not-ready before the
                // busy test, so no lost-connection timer is started. With Wi-Fi still on and a
                // talk in progress, the timer starts and ends the talk after
                // MAX_LOST_CONNECTION_WAIT unless it is stopped first.
                if (connectionState == BluetoothAdapter.STATE_OFF) {
                    Globales.userEventsHistory += "dn";
                    if (Globales.wifiState == -1) {
                        Globales.appState = Globales.APP_NOT_READY;
                    }
                    if (Globales.appState == Globales.APP_BUSY) {
                        MainActivity.startLostConnectionTimer(Globales.MAX_LOST_CONNECTION_WAIT);
                    }
                    Globales.bluetoothState = -1;
                    MainActivity.checkStateTransport();
                    return;
                } else if (connectionState == 3) {
                    MainActivity.stopLostConnectionTimer();
                    return;
                } else if (connectionState == 2) {
                    MainActivity.stopLostConnectionTimer();
                    return;
                } else if (connectionState == 1 || connectionState == 0) {
                    return;
                } else {
                    if (connectionState == 4) {
                        Toast.makeText(MainActivity.ctx, MainActivity.ctx.getResources().getString(R.string.bt_connection_lost), Toast.LENGTH_SHORT).show();
                        MainActivity.startLostConnectionTimer(Globales.MAX_LOST_CONNECTION_WAIT);
                        return;
                    }
                    return;
                }
            }
            if (msg.what == 233) {
                // Bytes written to the Bluetooth link need nothing here.
            } else if (msg.what == 232) {
                // Message 232 carries received bytes in obj with the valid length in arg1. Outside
                // a talk the whole chunk is decoded as command text; while busy the chunk is
                // treated as audio unless it begins with a control word.
                byte[] buffer = (byte[]) msg.obj;
                if (Globales.appState == Globales.APP_READY || Globales.appState == Globales.APP_RINGING || Globales.appState == Globales.APP_CALLING) {
                    String command = new String(buffer, 0, msg.arg1);
                    if (command.length() > 0) {
                        MainActivity.readCommand(command, null);
                    }
                }
                // While talking, incoming data is audio unless it is a control command
                if (Globales.appState == Globales.APP_BUSY) {
                    String str = new String(buffer, 0, msg.arg1);
                    // Strings.first cuts the text to the keyword's length, so this is a prefix
                    // test. For example, "TERMINATE" followed by any data still matches, and the
                    // full string is passed to readCommand, which matches by prefix as well.
                    if (!Strings.first(str, "TERMINATE".length()).equals("TERMINATE")
                            && !Strings.first(str, "CHAT".length()).equals("CHAT")) {
                        // Audio goes straight to AudioStreaming.speaker and is flushed at once;
                        // returning here keeps audio bytes away from readCommand.
                        AudioStreaming.speaker.write(buffer, 0, msg.arg1);
                        AudioStreaming.speaker.flush();
                        return;
                    }
                    MainActivity.readCommand(str, null);
                    return;
                }
                return;
            } else if (msg.what == 234) {
                // Message 234 only cancels the lost-connection timer.
                MainActivity.stopLostConnectionTimer();
            } else if (msg.what == 235) {
                // Message 235 carries a String[] with a MAC address at index 0 and the rest of the
                // device data. The peer is looked up or created as a transport-2 contact, and if a
                // call is being placed the outgoing dialog opens, which sends CALL. On Bluetooth
                // the link itself therefore stands in for the PING/PING_OK exchange used on Wi-Fi.
                String[] foundedDevice = (String[]) msg.obj;
                MainActivity.incommingContact = Contactos.getContactFromMACAddress(foundedDevice[0], 2, foundedDevice);
                if (Globales.appState == Globales.APP_CALLING) {
                    MainActivity.openOutgoingCallDialog(Globales.currentContact);
                }
            } else if (msg.what == 236) {
                // Message 236 while calling: the app returns to ready and preConnectToTarget is
                // retried after 100 ms, which sets the calling state again. Worked example with a
                // maximum of 3: the first failure leaves 2 and retries, the second leaves 1 and
                // retries, the third reaches 0, resets the count to 3 and shows the
                // unable-to-connect toast, giving three attempts in all.
                if (Globales.appState == Globales.APP_CALLING) {
                    Globales.appState = Globales.APP_READY;
                    MainActivity.connectTries = MainActivity.connectTries - 1;
                    if (MainActivity.connectTries > 0) {
                        Handler retryHandler = new Handler();
                        retryHandler.postDelayed(new Runnable() {
                            public void run() {
                                MainActivity.preConnectToTarget(Globales.currentContact);
                            }
                        }, 100);
                    } else {
                        MainActivity.connectTries = Globales.MAX_BT_CONNECT_TRIES;
                        MainActivity.setCallButtonState(1);
                        MainActivity.checkStateTransport();
                        Globales.userEventsHistory += "el";
                        ToastClass.show(MainActivity.ctx, R.layout.bt_unable_connect);
                    }
                } else {
                    Globales.appState = Globales.APP_READY;
                    MainActivity.setCallButtonState(1);
                    MainActivity.checkStateTransport();
                }
            } else if (msg.what == 237) {
                // Message 237 carries a ready-made String that is shown as a short toast.
                Toast.makeText(MainActivity.ctx, (String) msg.obj, Toast.LENGTH_SHORT).show();
            } else if (msg.what == Globales.MSG_LIST_ITEM_CLICK) {
                // obj is {Integer row index, View row}, sent by the contacts adapter. While busy,
                // tapping the contact already in the call does nothing and tapping another asks
                // whether to end the call; in any other state the tapped contact is selected at
                // once.
                final Object[] parms = (Object[]) msg.obj;
                int index = (Integer) parms[0];
                if (Globales.appState == Globales.APP_BUSY) {
                    if (index != Globales.lastContactIndexArrayList) {
                        // On yes, TERMINATE is sent and the contact disconnected before
                        // Globales.currentContact changes, because sendCommand and
                        // disconnectFromContact address whatever contact is current at that
                        // moment.
                        new AlertDialog.Builder(MainActivity.ctx).setTitle(MainActivity.ctx.getResources().getString(R.string.talk_attention)).setMessage(MainActivity.ctx.getResources().getString(R.string.talk_quest_cut_off_comm_with) + " '" + Globales.currentContact.name + "'?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.sendCommand("TERMINATE");
                                MainActivity.disconnectFromContact(Globales.currentContact);
                                Globales.lastContactIndexArrayList = (Integer) parms[0];
                                // The bounds check covers the list having shrunk while the
                                // question dialog was open; if it fails, nothing is changed and
                                // the list stays open.
                                if (Globales.lastContactIndexArrayList < Globales.contactsArrayList.size()) {
                                    Globales.currentContact = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList);
                                    TextView tv = (TextView) ((View) parms[1]).findViewById(R.id.contactText1);
                                    MainActivity.contactListButton.setText(tv.getText().toString());
                                    if (Globales.appMode == 2) {
                                        // In chat mode the conversation for the newly selected
                                        // contact is reloaded from the database in the background.
                                        new Chat.LoadChatAsyncTask(MainActivity.ctx, Contactos.getContactMACAddress(Globales.currentContact)).execute();
                                    }
                                    MainActivity.closeContactsListDialog();
                                    MainActivity.showCurrentContact();
                                    MainActivity.checkStateTransport();
                                    Settings.SaveDefault("last_contact_index");
                                }
                            }
                        }).setNegativeButton(MainActivity.ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                            // On no the current contact is kept, but the list still closes and the
                            // current index is saved.
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.closeContactsListDialog();
                                MainActivity.showCurrentContact();
                                MainActivity.checkStateTransport();
                                Settings.SaveDefault("last_contact_index");
                            }
                        }).show();
                    }
                } else {
                    // Selecting a Bluetooth contact opens the link right away, before any call is
                    // placed; the contact name is copied from the row's text view rather than from
                    // the contact object.
                    Globales.lastContactIndexArrayList = index;
                    if (Globales.lastContactIndexArrayList < Globales.contactsArrayList.size()) {
                        Globales.currentContact = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList);
                        TextView tv = (TextView) ((View) parms[1]).findViewById(R.id.contactText1);
                        MainActivity.contactListButton.setText(tv.getText().toString());
                        if (Contactos.getTransportType(Globales.currentContact) == 2 && Globales.bluetoothState != -1) {
                            Globales.BT.connectToTargetMACAddress(Globales.currentContact.macBluetooth);
                        }
                        if (Globales.appMode == 2) {
                            new Chat.LoadChatAsyncTask(MainActivity.ctx, Contactos.getContactMACAddress(Globales.currentContact)).execute();
                        }
                        MainActivity.closeContactsListDialog();
                        MainActivity.showCurrentContact();
                        MainActivity.checkStateTransport();
                        Settings.SaveDefault("last_contact_index");
                    }
                }
            } else if (msg.what == Globales.MSG_EDIT_REQUEST_CONTACT) {
                // Editing works on a copy held in Contactos.currentEditedContact; onActivityResult
                // writes into that same copy when a phone contact is picked during the edit.
                int index = (Integer) msg.obj;
                if (index < Globales.contactsArrayList.size()) {
                    Contactos.currentEditedContact = Contactos.copyContact(Globales.contactsArrayList.get(index));
                    Globales.userEventsHistory += "eo";
                    Contactos.editContact(MainActivity.ctx, 0, index, Contactos.currentEditedContact);
                }
            } else if (msg.what == Globales.MSG_DELETE_REQUEST_CONTACT) {
                // Deletion is confirmed first. If the contact being removed is the one in an
                // active talk, TERMINATE is sent and the link dropped before the entry disappears,
                // since sendCommand needs the contact's address.
                final int index = (Integer) msg.obj;
                if (index < Globales.contactsArrayList.size()) {
                    new AlertDialog.Builder(MainActivity.ctx).setTitle(MainActivity.ctx.getResources().getString(R.string.talk_attention)).setMessage(MainActivity.ctx.getResources().getString(R.string.quest_remove_contact) + " '" + Globales.contactsArrayList.get(index).name + "'?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (index == Globales.lastContactIndexArrayList && Globales.appState == Globales.APP_BUSY) {
                                MainActivity.sendCommand("TERMINATE");
                                MainActivity.disconnectFromContact(Globales.currentContact);
                            }
                            Contactos.RemoveContactItem(index);
                            // After removal an empty list sets the index to -1 and closes the
                            // dialog. Removing the selected entry moves the selection to 0, and
                            // showCurrentContact then picks the contact and repaints.
                            if (Globales.contactsArrayList.size() == 0) {
                                Globales.lastContactIndexArrayList = -1;
                                MainActivity.showCurrentContact();
                                MainActivity.closeContactsListDialog();
                            } else if (index == Globales.lastContactIndexArrayList) {
                                Globales.lastContactIndexArrayList = 0;
                                MainActivity.showCurrentContact();
                            }
                        }
                    }).setNegativeButton(MainActivity.ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            } else if (msg.what == Globales.MSG_ADD_CONTACT) {
                // When the first contact is added, it becomes the selection so the header and call
                // button appear without another tap.
                if (Globales.contactsArrayList.size() == 1) {
                    Globales.lastContactIndexArrayList = 0;
                    MainActivity.showCurrentContact();
                }
                Globales.contactsAdapter.notifyDataSetChanged();
            } else if (msg.what == Globales.MSG_UPDATE_CONTACT) {
                int index = (Integer) msg.obj;
                // The header is repainted only when the edited contact is the selected one; the
                // list itself is always refreshed.
                if (index == Globales.lastContactIndexArrayList) {
                    MainActivity.showCurrentContact();
                }
                Globales.contactsAdapter.notifyDataSetChanged();
            } else if (msg.what == Globales.MSG_EMPTY_CONTACT_LIST) {
                MainActivity.closeContactsListDialog();
            } else if (msg.what == Globales.MSG_WIFI_ON) {
                // Wi-Fi came up: the app becomes ready, reads the local IP and MAC, and starts
                // listening on the control socket with replies routed back here as
                // MSG_WIFI_RESPONSE. The audio side is put into receive mode with the same
                // stop-streaming then start-receiving pair used when the talk button is released.
                Globales.userEventsHistory += "dv";
                Globales.appState = Globales.APP_READY;
                Globales.wifiState = 0;
                WifiConfigActivity.getLocalIPandMACAddress(MainActivity.ctx);
                Globales.localUDPControl.startListen(MainActivity.mainMsgHandler, Globales.MSG_WIFI_RESPONSE);
                MainActivity.checkStateTransport();
                AudioStreaming.StopStreaming();
                AudioStreaming.StartReceiving();
                if (!Globales.adIntersticialMostrado && MainActivity.interstitial.isReady()) {
                    Globales.adIntersticialMostrado = true;
                    MainActivity.interstitial.show();
                }
            } else if (msg.what == Globales.MSG_WIFI_OFF) {
                // Wi-Fi went down; this mirrors the Bluetooth-off branch, including the order that
                // makes a busy app with Bluetooth also off drop to not-ready without starting the
                // timer. The control socket stops listening.
                Globales.userEventsHistory += "dw";
                if (Globales.bluetoothState == -1) {
                    Globales.appState = Globales.APP_NOT_READY;
                }
                if (Globales.appState == Globales.APP_BUSY) {
                    MainActivity.startLostConnectionTimer(Globales.MAX_LOST_CONNECTION_WAIT);
                }
                Globales.wifiState = -1;
                Globales.localUDPControl.stopListen();
                MainActivity.checkStateTransport();
            } else if (msg.what == Globales.MSG_WIFI_RESPONSE) {
                // obj holds the received bytes and arg1 their length. Prefix tests run in this
                // order and the first match wins, so any text beginning with CALL is a call
                // request whatever follows. Only CHAT passes the full text on; the other commands
                // are passed as bare names.
                byte[] bytes = (byte[]) msg.obj;
                String stringMsg = new String(bytes, 0, msg.arg1);
                // A scan request is answered with CMD_SCAN_OK plus the local IP and MAC, unless
                // its fromip is the local IP, so the device never answers itself. The shared
                // control socket is retargeted to the scanner, and later sends retarget it again.
                if (Strings.first(stringMsg, Globales.CMD_SCAN.length()).equals(Globales.CMD_SCAN)) {
                    String targetIP = Lib.getFieldValueFromUrl(stringMsg, "fromip", "&", "=");
                    if (!targetIP.equals(Globales.locaWiFiIP)) {
                        Globales.localUDPControl.connectToTargetIP(targetIP);
                        Globales.localUDPControl.sendString(Globales.CMD_SCAN_OK + "&fromip=" + Globales.locaWiFiIP + "&frommac=" + Globales.locaWiFiMAC + "&");
                    }
                } else if (Strings.first(stringMsg, Globales.CMD_SCAN_OK.length()).equals(Globales.CMD_SCAN_OK)) {
                    // Answers to a scan are listed by the Wi-Fi screen; this screen leaves them.
                } else if (Strings.first(stringMsg, Globales.CMD_PING.length()).equals(Globales.CMD_PING)) {
                    // The caller's address fields are rebuilt into a "fromip=...&frommac=..."
                    // string so readCommand can read them with the same Lib.getFieldValueFromUrl
                    // parser.
                    String targetIP = Lib.getFieldValueFromUrl(stringMsg, "fromip", "&", "=");
                    String targetMAC = Lib.getFieldValueFromUrl(stringMsg, "frommac", "&", "=");
                    MainActivity.readCommand(Globales.CMD_PING, "fromip=" + targetIP + "&frommac=" + targetMAC);
                } else if (Strings.first(stringMsg, Globales.CMD_PING_OK.length()).equals(Globales.CMD_PING_OK)) {
                    MainActivity.readCommand(Globales.CMD_PING_OK, "");
                } else if (Strings.first(stringMsg, "CALL".length()).equals("CALL")) {
                    MainActivity.readCommand("CALL", "");
                } else if (Strings.first(stringMsg, "CANCEL_OUT_CALL".length()).equals("CANCEL_OUT_CALL")) {
                    MainActivity.readCommand("CANCEL_OUT_CALL", "");
                } else if (Strings.first(stringMsg, "CANCEL_INC_CALL".length()).equals("CANCEL_INC_CALL")) {
                    MainActivity.readCommand("CANCEL_INC_CALL", "");
                } else if (Strings.first(stringMsg, "ACCEPT_INC_CALL".length()).equals("ACCEPT_INC_CALL")) {
                    MainActivity.readCommand("ACCEPT_INC_CALL", "");
                } else if (Strings.first(stringMsg, "TERMINATE".length()).equals("TERMINATE")) {
                    MainActivity.readCommand("TERMINATE", "");
                } else if (Strings.first(stringMsg, "CHAT".length()).equals("CHAT")) {
                    MainActivity.readCommand(stringMsg, "");
                }
            } else if (msg.what == Globales.MSG_LOST_CONNECTION) {
                // Posted by the lost-connection timer. In a talk the peer is told TERMINATE and
                // the transport is marked disconnected; while calling, the peer gets
                // CANCEL_OUT_CALL and the dialog closes; in other states only the timer is
                // cleared.
                MainActivity.stopLostConnectionTimer();
                if (Globales.appState == Globales.APP_BUSY) {
                    Globales.userEventsHistory += "dx";
                    MainActivity.sendCommand("TERMINATE");
                    Globales.appState = Globales.APP_READY;
                    MainActivity.setCurrentTrasportState(Globales.TRANSPORT_STATE_DISCONNECTED);
                    MainActivity.setCallButtonState(1);
                    MainActivity.checkStateTransport();
                    Globales.userEventsHistory += "em";
                    ToastClass.show(MainActivity.ctx, R.layout.talk_connection_lost);
                } else if (Globales.appState == Globales.APP_CALLING) {
                    Globales.userEventsHistory += "dy";
                    MainActivity.sendCommand("CANCEL_OUT_CALL");
                    MainActivity.closeOutgoingCallDialog();
                    Globales.appState = Globales.APP_READY;
                    MainActivity.setCurrentTrasportState(Globales.TRANSPORT_STATE_DISCONNECTED);
                    MainActivity.setCallButtonState(1);
                    MainActivity.checkStateTransport();
                    Globales.userEventsHistory += "en";
                    ToastClass.show(MainActivity.ctx, R.layout.target_dont_respond);
                }
            } else if (msg.what == Globales.MSG_NOTIFY_CONTACT_LIST_CHANGED) {
                // Only the list adapter is refreshed; the selection and header are left as they
                // are.
                Globales.contactsAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * buttonContactListTouched keeps the contact dialog from opening more than once per gesture,
     * because onTouch fires on every motion event; the dialog's dismiss listener and
     * closeContactsListDialog reset it. buttonTalkTouched is true while the microphone is
     * streaming.
     */
    private static Boolean buttonContactListTouched=false, buttonTalkTouched=false;

    //*****Dialogs***************************************************************************************
    private static Dialog contactListDialog=null, incommingCallDialog=null, outgoingCallDialog=null, volumeControlDialog=null;
    /**
     * Peer resolved from the last PING, CHAT or Bluetooth discovery; the CALL branch of
     * readCommand shows it in the ringing dialog, and if it is null the name is shown as "?".
     */
    static Contactos.Contact incommingContact;
    
    //*****Ads*******************************************************************************************
    private AdView adView;
    /**
     * Created only when Globales.MOSTRAR_PUBLICIDAD is set.
     */
    static InterstitialAd interstitial;

    /**
     * Order matters here: layout first, then ads, ctx, the crash handler and settings, then the
     * widget lookups and listeners. setInitialState runs last because it uses the widgets, the
     * static ctx and the loaded settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        Lib.changeDensity(this, 1.0F);

        if (Globales.MOSTRAR_PUBLICIDAD) {
            // Create an Google AdMob Ads AdView
            adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");

            LinearLayout layout = (LinearLayout)findViewById(R.id.advLayout);

            // Add the adView to it
            layout.addView(adView);

            // Initiate a generic request to load it with an ad
            adView.loadAd(new AdRequest());

            // Initiate Google AdMod Ads Intersticial
            // Create the instertitial
            interstitial = new InterstitialAd(this, "ca-app-pub-0000000000000000/1111111111");

            // Create ad request
            AdRequest adRequest = new AdRequest();

            // Begin loading your interstitial
            interstitial.loadAd(adRequest);
            
            interstitial.setAdListener(new AdListener() {
                
                @Override
                public void onReceiveAd(Ad arg0)
                {
                }
                
                @Override
                public void onPresentScreen(Ad arg0)
                {
                }
                
                @Override
                public void onLeaveApplication(Ad arg0)
                {
                }
                
                @Override
                public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
                {
                }
                
                @Override
                public void onDismissScreen(Ad arg0)
                {
                }
            });
        }
        
        // Set before any static helper runs, since the listeners below and setInitialState reach
        // the screen only through ctx.
        ctx=this;
        
      //Seteamos las propiedades del UI
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Modo portrait solamente.
        
        //Inicializamos el handler para los excepciones de tipo UncaughtException
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is kept in defaultUEH so the crash handler can pass the exception
        // on to it.
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        
        //Cargamos las configuraciones
        new Settings(this);
        // Settings are loaded into Globales before their flags, such as screenAlwaysActive, are
        // read below.
        Settings.LoadDefaults();
        Settings.SaveDefaults(false);

        if (Globales.screenAlwaysActive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        //Obtenemos las referencias a los controles de la UI
        talk_mode_layout = (LinearLayout) findViewById(R.id.talk_mode_layout);

        chat_mode_send_text_layout = (LinearLayout) findViewById(R.id.chat_mode_send_text_layout);
        chat_listView = (ListView) findViewById(R.id.chat_listView);
        chat_mode_send_text_editText = (EditText) findViewById(R.id.chat_mode_send_text_editText);

        toggle_layer_imageview = (ImageView) findViewById(R.id.toggle_layer_imageview);
        
        talk_mode_toggle_button = (ToggleButton) findViewById(R.id.talk_mode_toggle_button);
        wifi_button = (ImageButton) findViewById(R.id.wifi_button);
        wifi_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globales.userEventsHistory += "ao";
                startActivity(new Intent(ctx, WifiConfigActivity.class));
            }
        });
        bluetooth_button = (ImageButton) findViewById(R.id.bluetooth_button);
        bluetooth_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globales.userEventsHistory += "ap";
                startActivity(new Intent(ctx, BluetoothConfigActivity.class));
            }
        });

        contactListButton = (Button) findViewById(R.id.contact_list_button);
        // onTouch fires for down, move and up; the flag lets only the first event open the dialog.
        // Returning false leaves the event to the button's normal handling.
        contactListButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (buttonContactListTouched == false) {
                    buttonContactListTouched = true;
                    Globales.userEventsHistory += "an";
                    openContactsListDialog();
                }
                return false;
            }
        });
        call_button = (ImageButton) findViewById(R.id.call_button);
        // The call button acts by state: ready starts a call, calling aborts it locally, and busy
        // sends TERMINATE and drops the link. Aborting while calling only resets the local state
        // and buttons and stops the timer; no message is sent to the peer.
        call_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Globales.appState == Globales.APP_READY) {
                    Globales.userEventsHistory += "aq";
                    preConnectToTarget(Globales.currentContact);
                } else if (Globales.appState == Globales.APP_CALLING) {
                    Globales.userEventsHistory += "ar";
                    Globales.appState = Globales.APP_READY;
                    setCallButtonState(1);
                    stopLostConnectionTimer();
                } else if (Globales.appState == Globales.APP_BUSY) {
                    Globales.userEventsHistory += "as";
                    sendCommand("TERMINATE");
                    disconnectFromContact(Globales.currentContact);
                }
            }
        });
        config_button = (ImageButton) findViewById(R.id.config_button);
        config_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.this.openOptionsMenu();
                Globales.userEventsHistory += "aa";
            }
        });
        volume_button = (ImageButton) findViewById(R.id.volume_button);
        volume_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Globales.userEventsHistory += "am";
                openVolumeControlDialog();
            }
        });
        talk_button = (ImageButton) findViewById(R.id.talk_button);
        // Press-and-hold mode applies when talkMode is not 2: a down event starts streaming once
        // and an up event stops it. Returning false lets the click listener also run, and that
        // listener ignores mode 1, so the two listeners never act on the same gesture.
        talk_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Globales.talkMode!=2) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && buttonTalkTouched == false) {
                        buttonTalkTouched = true;
                        setTalkButtonState(buttonTalkTouched, true);
                        Globales.userEventsHistory += "at";
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Globales.userEventsHistory += "au";
                        buttonTalkTouched = false;
                        setTalkButtonState(buttonTalkTouched, true);
                    }
                }
                return false;
            }
        });
        // Toggle mode applies when talkMode is not 1: each click flips streaming. For example, in
        // mode 2 the first tap starts sending and the second tap returns to receiving.
        talk_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globales.talkMode!=1) {
                    buttonTalkTouched=!buttonTalkTouched;
                    MainActivity.this.setTalkButtonState(buttonTalkTouched, true);
                }
            }
        });
        talk_mode_button = (ImageButton) findViewById(R.id.talk_mode_button);
        talk_mode_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globales.userEventsHistory += "ak";
                setAppMode(1);
            }
        });
        chat_mode_button = (ImageButton) findViewById(R.id.chat_mode_button);
        chat_mode_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globales.userEventsHistory += "al";
                setAppMode(2);
            }
        });
        toggle_layer_imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globales.userEventsHistory += "aA";
                toggleLayer();
            }
        });
        // The send button is enabled only while the box holds at least one character, so
        // sendChatText is never reached from the button with empty text.
        final TextWatcher chat_mode_send_text_editText_tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (chat_mode_send_text_editText.getText().toString().length() == 0) {
                    chat_mode_send_text_button.setEnabled(false);
                } else {
                    chat_mode_send_text_button.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };
        chat_mode_send_text_editText.addTextChangedListener(chat_mode_send_text_editText_tw);
        // With sendTextWithEnterKey on, Enter sends the text, and returning true consumes the key
        // so no line break is inserted; any other key returns false and is typed normally.
        chat_mode_send_text_editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Boolean events_handled = false;
                if (Globales.sendTextWithEnterKey && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Globales.userEventsHistory += "av";
                        sendChatText();
                        events_handled = true;
                    }
                }
                return events_handled;
            }
        });
        chat_mode_emoticon_chooser_button = (ImageButton) findViewById(R.id.chat_mode_emoticon_chooser_button);
        chat_mode_emoticon_chooser_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globales.userEventsHistory += "aw";
                new EmoticonChooser(ctx, chat_mode_send_text_editText);
            }
        });
        chat_mode_send_text_button = (ImageButton) findViewById(R.id.chat_mode_send_text_button);
        chat_mode_send_text_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globales.userEventsHistory += "ax";
                sendChatText();
            }
        });
        // Checked selects talkMode 2 (tap to toggle) and unchecked selects 1 (push to talk).
        // Switching back to push-to-talk forces streaming off, so the microphone is never left
        // sending with no button held.
        talk_mode_toggle_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Globales.userEventsHistory += "ay";
                    Globales.talkMode = 2;
                    Toast.makeText(ctx,ctx.getResources().getString(R.string.talk_mode_ctt), Toast.LENGTH_SHORT).show();
                } else {
                    Globales.userEventsHistory += "az";
                    Globales.talkMode = 1;
                    Toast.makeText(ctx,ctx.getResources().getString(R.string.talk_mode_ptt), Toast.LENGTH_SHORT).show();
                    buttonTalkTouched = false;
                    MainActivity.this.setTalkButtonState(buttonTalkTouched, true);
                }
            }

        });

        //Registramos los menues contextuales
        registerForContextMenu(config_button);

        // Registering the context menu lets the options menu's help item open it with
        // openContextMenu(config_button).
        CheckAppUpdate.checkForAppUpdates(ctx,true);
        
        // Cleared on every creation so one interstitial can show after the first transport comes
        // up.
        Globales.adIntersticialMostrado = false;

        setInitialState();
    }
    
    /**
     * The help timer is stopped so its prompt cannot appear while another screen is in front;
     * onStart arms it again.
     */
    @Override
    protected void onPause()
    {
        stopHelpTimer();
        super.onPause();
    }

    /**
     * Icons are refreshed because Wi-Fi or Bluetooth may have changed while a settings screen was
     * in front. The notification posted by onStop is removed only when the app had gone to the
     * background.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        checkStateTransport();

        if (Globales.MOSTRAR_PUBLICIDAD) {
            // Get an Analytics tracker to report app starts and uncaught exceptions etc.
            EasyTracker.getInstance(this).activityStart(this);
        }

        if (Globales.AppInBackground) {
            Notificaciones.QuitarNotificaciones(ctx);
        }
        Globales.AppInBackground = false;
        
        startHelpTimer();
    }

    /**
     * When the whole app, not just this screen, goes to the background, a notification is posted
     * and AppInBackground is set so that onStart knows to remove it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (Globales.MOSTRAR_PUBLICIDAD) {
            // Stop the analytics tracking
            EasyTracker.getInstance(this).activityStop(this);
        }

        String AppName = Lib.getApplicationName(this);

        if (Lib.isApplicationGoingToBackground(ctx)) {
            Globales.AppInBackground = true;

            Notificaciones.MostrarNotificacion(ctx, AppName, AppName, AppName, false, false, R.drawable.ic_launcher, MainActivity.class);
        }
    }

    /**
     * Tear-down order: an active talk is ended with the peer, then the UDP listener, receivers and
     * Bluetooth are shut down, notifications removed and the process killed. Because the process
     * ends, no static Globales state carries into the next launch.
     */
    @Override
    public void onDestroy() {

        if (Globales.MOSTRAR_PUBLICIDAD) {
            // Destroy the AdView.
            if (adView != null) {
                adView.destroy();
            }
        }

        super.onDestroy();

        if (Globales.appState == Globales.APP_BUSY) {
            sendCommand("TERMINATE");
            disconnectFromContact(Globales.currentContact);
        }

        //Cerrar conexiones UDP
        Globales.localUDPControl.stopListen();

        //Quitar receivers y cerrar conexiones Bluetooth
        unregisterWifiReceiver();
        Globales.BT.unregisterReceiver();
        Globales.BT.turnOffBluetooth(); //Esto mata todas las conexiones bluetooth del dispositivo.

        Notificaciones.QuitarNotificaciones(ctx);

        android.os.Process.killProcess(android.os.Process.myPid()); //Asegurarse de que la aplicacion se termina completamente.
    }
    
//*****Options Menu management*********************************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Globales.userEventsHistory += "ab";

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * The help item opens the context menu attached to the config button rather than a screen of
     * its own. The method returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_settings:
                Globales.userEventsHistory += "ad";
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.help:
                Globales.userEventsHistory += "ae";
                openContextMenu(config_button);
                break;
            case R.id.about:
                Globales.userEventsHistory += "ac";
                new AcercaDe(this);
                break;
            default:
                break;
        }

        return false;
    }
//*********************************************************************************************************************************************
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        stopHelpTimer();
        
        switch (v.getId()) {
            case R.id.config_button:
                {
                    menu.setHeaderTitle(ctx.getResources().getString(R.string.help_menu_title));
                    menu.add(0, 0, 0, ctx.getResources().getString(R.string.help));
                    menu.add(0, 1, 0, ctx.getResources().getString(R.string.help_menu_send_query));
                    menu.add(0, 3, 0, ctx.getResources().getString(R.string.help_menu_search_updates));
                    menu.add(0, 4, 0, ctx.getResources().getString(R.string.help_menu_share_app));
                    menu.add(0, 5, 0, ctx.getResources().getString(R.string.help_menu_more_apps));
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The Android release, device name and app version head every query email so replies can
        // be matched to a device.
        String EmailBody = "Android " + Build.VERSION.RELEASE + "\n" + Lib.getDeviceName() + "\nversion " + Lib.getAppVersionName(ctx) + "\n";

        switch (item.getItemId()) {
            case 0: {
                    Globales.userEventsHistory += "af";
                    new ContextualHelp(ctx, 1);
                }
                break;
            case 1: {
                    Globales.userEventsHistory += "ag";
                    String strSubject = ctx.getResources().getString(R.string.help_email_subject) + " - " + ctx.getResources().getString(R.string.help_menu_send_query);
                    LibApp.sendEmail(ctx, Globales.email_autor, strSubject, EmailBody, ctx.getResources().getString(R.string.help_menu_send_query));
                }
                break;
            case 3: {
                Globales.userEventsHistory += "ah";
                CheckAppUpdate.checkForAppUpdates(ctx,false);
                }
                break;
            case 5:
                Globales.userEventsHistory += "aj";
                Lib.openDeveloperAppsInGooglePlay(ctx, Globales.autor);
                break;
            case 4:
                Globales.userEventsHistory += "ai";
                LibApp.shareApp(ctx);
                break;
        }
        return super.onContextItemSelected(item);
    }
//*****Exit dialog*********************************************************************************************************************************
    @Override
    public void onBackPressed() {
        stopHelpTimer();
        new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(getResources().getString(R.string.exit_app))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(getResources().getString(R.string.dialog_yes),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int do_) {

                ((Activity) ctx).finish();
                android.os.Process.killProcess(android.os.Process.myPid()); //Solo para asegurarse de que la aplicacion se termina completamente.
            }
        })
        .setNegativeButton(getResources().getString(R.string.dialog_no),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int do_) { }
        })
        .show();
    }
//*************************************************************************************************************************************************
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
        case Globales.MSG_PICK_CONTACT_FROM_PHONE:
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c =  managedQuery(contactData, null, null, null, null);
                String phoneContactName, sId;
                Uri phoneContactPhotoUri=null;
                if (c.moveToFirst()) {
                    sId = c.getString(c.getColumnIndexOrThrow("_id"));
                    //Get number of phones
                    if (c.getString(c.getColumnIndex("has_phone_number")).equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + sId, null, null);
                        phones.moveToFirst();
                        phones.getString(phones.getColumnIndex("data1"));
                        phones.close();
                    }
                    phoneContactName = c.getString(c.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
                    Long tmpLong = Long.parseLong(sId);
                    phoneContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, tmpLong),ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    if (Contactos.currentEditedContact!=null) {
                        if (Contactos.currentEditedContact.name!=null) Contactos.currentEditedContact.name=phoneContactName;
                    }
                    if (Contactos.currentEditedContact!=null) {
                        if (Contactos.currentEditedContact.strPhotoUri!=null) Contactos.currentEditedContact.strPhotoUri=phoneContactPhotoUri.toString();
                    }
                    Contactos.currentEditedContactEditText.setText(phoneContactName);
                }
            }
            break;
        }
    }
    /**
     * super runs first so views still see every key. Volume up and down are always reported as
     * handled, so these keys never reach the default handling from this screen; other keys return
     * whatever super returned.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean superHandled=super.dispatchKeyEvent(event);

        int action=event.getAction();
        boolean eventHandled=true;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (Globales.useVolumeButtonsToTalk) {
                    ImageButton talk_button = (ImageButton) findViewById(R.id.talk_button);
                    if (talk_button.getVisibility()==View.VISIBLE) {
                        // Volume keys act as the talk button only while it is visible. In
                        // push-to-talk, key down starts streaming once (repeats are ignored
                        // through the flag) and key up stops it. In toggle mode each key release
                        // flips streaming, so press-release-press-release turns it on and then
                        // off.
                        if (action == KeyEvent.ACTION_DOWN) {
                            if (Globales.talkMode==Globales.TALK_MODE_PTT) {
                                if (buttonTalkTouched == false) {
                                    buttonTalkTouched = true;
                                    setTalkButtonState(buttonTalkTouched, true);
                                }
                            }
                        }
                        else {
                            if (Globales.talkMode==Globales.TALK_MODE_PTT) {
                                buttonTalkTouched = false;
                                setTalkButtonState(buttonTalkTouched, true);
                            }
                            else {
                                buttonTalkTouched=!buttonTalkTouched;
                                setTalkButtonState(buttonTalkTouched, true);
                            }
                        }
                    }
                }
                if (!Globales.useVolumeButtonsToTalk) {
                    AudioManager audio = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
                }
                break;
            default:
                eventHandled=superHandled;
                break;
        }
        return eventHandled;
    }
//*************************************************************************************************************************************************
//  ***  Estado inicial de la aplicacion
    private void setInitialState() {
        Globales.localUDPAudio = new UDP(Globales.localUDPAudioPort);
        Globales.localUDPControl = new UDP(Globales.localUDPControlPort);
        Globales.BT = new Bluetooth(this, mainMsgHandler);

        //Inicializamos la lista de contactos
        Globales.Contactos = new Contactos();

        //Leer los contactos de memoria interna y cargarlos en memoria
        Contactos.UnserializeContacts();

        //Obtener info de contactos y preparar listView Adapters
        Globales.contactsAdapter = new ContactsArrayAdapter(ctx, 0, Globales.contactsArrayList, mainMsgHandler);

        //Mostramos el contacto actual
        showCurrentContact();

        //Vemos si hay una conexion WiFi y abrimos el socket de escucha
        if (Networking.getNetworkType(ctx).equals("WiFi")) {
            Globales.appState = Globales.APP_READY;
            Globales.wifiState = 0;
            Globales.localUDPControl.startListen(mainMsgHandler, Globales.MSG_WIFI_RESPONSE);
        }
        myWifiReceiver = new WifiReceiver(ctx);
        registerWifiReceiver();

        //Obtenemos el nombre y mac address del bluetooth local
        if (Bluetooth.isBluetoothEnabled()) {
            Globales.appState = Globales.APP_READY;
            Globales.bluetoothState = 0;
            BluetoothConfigActivity.getLocalNameAndMACAddress();
            Bluetooth.showKnownDevices();
            checkStateTransport();
            Globales.BT.startListen();
        }
        Globales.BT.registerReceiver();

        //Creamos el arrayList para la ventana de chat y preparamos el listView Adapter correspondiente a la lista.
        Globales.chatArrayList = new ArrayList<Chat.ChatItem> ();
        Globales.chatConversationArrayAdapter = new ChatArrayAdapter(ctx, 0, Globales.chatArrayList);
        chat_listView.setAdapter(Globales.chatConversationArrayAdapter);
        chat_mode_send_text_button.setEnabled(false);

        //Levantamos el listado de mensajes en la DB para el contacto que hayamos discado
        Globales.chatDB = new ChatSQLite(this);
        // The saved conversation of the current contact is loaded, and a Bluetooth contact is
        // connected straight away when Bluetooth is not off.
        if (Globales.currentContact!=null) {
            Globales.chatDB.loadChatToArrayList(Contactos.getContactMACAddress(Globales.currentContact));
            //Si tenemos definido un contacto con interfaz de bluetooth conectamos con el
            if (Contactos.getTransportType(Globales.currentContact)==2 && Globales.bluetoothState!=-1) {
                Globales.BT.connectToTargetMACAddress(Globales.currentContact.macBluetooth);
            }
        } 
    }
    
    /**
     * Audio is half duplex: pressing stops receiving before streaming starts, and releasing stops
     * streaming before receiving resumes, so the two never run together. forcePaint only controls
     * whether the button image is swapped.
     */
    private void setTalkButtonState(Boolean buttonTalkTouched, Boolean forcePaint) {
        ImageButton talk_button = (ImageButton) findViewById(R.id.talk_button);
        if (buttonTalkTouched == true) {
            AudioStreaming.StopReceiving();
            AudioStreaming.StartStreaming();
            if (forcePaint==true) {talk_button.setImageResource(R.drawable.talk_button_pressed);

            }
        } else {
            AudioStreaming.StopStreaming();
            AudioStreaming.StartReceiving();
            if (forcePaint==true) { talk_button.setImageResource(R.drawable.talk_button_normal); }
        }
    }
    
    
//*************************************************************************************************************************************
    //Envia el texto al buffer, chequea si hay que limpiarlo y notificar al dispositivo remoto
    private void sendChatText() {
        String msg = chat_mode_send_text_editText.getText().toString();

        if (msg.length() != 0) {
            if (isContactTransportReady(ctx, true)==true) { //Chequear que este disponible la conexion del contacto (Wifi o bluetooth)
                if (msg.length()>1000) msg = Strings.substr(msg, 0, 1000);

                Contactos.Contact localContactData = new Contactos.Contact();
                localContactData.name=ctx.getResources().getString(R.string.me);
                byte transportType = Contactos.getTransportType(Globales.currentContact);
                String additionalTransportData="";

                if (transportType==1) {
                    //Completar los datos locales de transporte WIFI para el mensaje
                    localContactData.ipWifi = Globales.locaWiFiIP;
                    localContactData.macWifi = Globales.locaWiFiMAC;

                    //Completar la parte final del comando de texto con los datos de red
                    additionalTransportData = "&transport="+transportType+"&fromip="+Globales.locaWiFiIP+"&frommac="+Globales.locaWiFiMAC+"&";
                }
                if (transportType==2) {
                    //Completar los datos locales de transporte BLUETOOTH para el mensaje
                    localContactData.macBluetooth = Globales.localBluetoothMAC;
                    localContactData.nameBluetooth = Globales.localBluetoothName;

                    //Completar la parte final del comando de texto con los datos de red
                    additionalTransportData = "&transport="+transportType+"&fromname="+Globales.localBluetoothName+"&frommac="+Globales.localBluetoothMAC+"&";
                }
                // Direction 1 marks a sent message (received ones use 2 in readCommand), and the
                // third argument is the item's position in the chat list.
                Chat.ChatItem chatMsg = new Chat.ChatItem(msg, 1, Globales.chatArrayList.size(), localContactData);
                Globales.chatArrayList.add(chatMsg);
                Globales.chatConversationArrayAdapter.notifyDataSetChanged();
                Globales.chatDB.addChatMessage(chatMsg);
                // Scrolls to the newest message.
                chat_listView.setSelection(Globales.chatConversationArrayAdapter.getCount() - 1);

                MainActivity.sendCommand("CHAT"+additionalTransportData+"&text="+Chat.encodeChatText(msg));
                chat_mode_send_text_editText.setText("");
                Lib.hideEditTextKeyboard(ctx,chat_mode_send_text_editText);
            }
        }
    }
//*************************************************************************************************************************************************
    //Metodo para ver si se abre la pantalla de llamadas (Talk) o la de chat
    private static void setAppMode(int newAppMode) {
        if (newAppMode == 1) {
            talk_mode_layout.setVisibility(LinearLayout.VISIBLE);
            chat_mode_send_text_layout.setVisibility(LinearLayout.GONE);
            chat_listView.setVisibility(ListView.GONE);
            talk_mode_button.setImageResource(R.drawable.talk_mode_on);
            chat_mode_button.setImageResource(R.drawable.chat_mode_off);
            if (Globales.appState == Globales.APP_BUSY) {
                talk_mode_toggle_button.setVisibility(ToggleButton.VISIBLE);
            }
            else {
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
        }
        if (newAppMode == 2) {
            talk_mode_layout.setVisibility(LinearLayout.GONE);
            chat_mode_send_text_layout.setVisibility(LinearLayout.VISIBLE);
            chat_listView.setVisibility(ListView.VISIBLE);
            talk_mode_button.setImageResource(R.drawable.talk_mode_off);
            chat_mode_button.setImageResource(R.drawable.chat_mode_on);
            talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
        }
        Globales.appMode = newAppMode;
    }
//*************************************************************************************************************************************************
    //Metodo para setear el estado para el tipo de transporte del contacto actual
    static void setCurrentTrasportState(byte newState) {
        byte transportType = Contactos.getTransportType(Globales.currentContact);
        if (transportType==1) {
            Globales.wifiState = newState;
        }
        if (transportType==2) Globales.bluetoothState = newState;
    }
//*************************************************************************************************************************************************
    private static Boolean isContactTransportReady(Context ctx, Boolean beVerbose) {
        Boolean theContactIsConnected = true; //Si da true bien porque no podemos afirmar que NO este conectado
        byte transportType = Contactos.getTransportType(Globales.currentContact);

        if (transportType==1) {
            if (Globales.wifiState==-1) {
                theContactIsConnected = false;
                if (beVerbose==true) {
                    Globales.userEventsHistory += "ej";
                    ToastClass.show(ctx, R.layout.chat_no_wf_transport);
                }
            }
        }
        if (transportType==2) {
            if (Globales.bluetoothState==-1) {
                theContactIsConnected = false;
                if (beVerbose==true) {
                    Globales.userEventsHistory += "ek";
                    ToastClass.show(ctx, R.layout.chat_no_bt_transport);
                }
            }
        }

        return theContactIsConnected;
    }
//*************************************************************************************************************************************************
    // Estados del boton: 0 sin contacto, 1 en espera, 2 conectado, 3 llamando
    static void setCallButtonState(int buttonState) {
        talk_button.getVisibility();
        if (buttonState==0) {
            call_button.setEnabled(false);
            call_button.setVisibility(ImageButton.INVISIBLE);

            talk_button.setBackgroundResource(android.R.color.transparent);
            talk_button.setImageResource(R.drawable.talk_button);
            talk_button.setVisibility(ImageButton.GONE);
            talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
        } else if (buttonState==1) {
            if (isContactTransportReady(ctx, false)==true) {
                call_button.setEnabled(true);
                call_button.setImageResource(R.drawable.call_button_enabled);
                call_button.setVisibility(ImageButton.VISIBLE);

                talk_button.setBackgroundResource(android.R.color.transparent);
                talk_button.setImageResource(R.drawable.talk_button);
                talk_button.setVisibility(ImageButton.GONE);
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            } else {
                call_button.setEnabled(false);
                call_button.setVisibility(ImageButton.INVISIBLE);

                talk_button.setBackgroundResource(android.R.color.transparent);
                talk_button.setImageResource(R.drawable.talk_button);
                talk_button.setVisibility(ImageButton.GONE);
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
        } else if (buttonState==2) {
            call_button.setEnabled(true);
            call_button.setImageResource(R.drawable.disconnect_button);
            call_button.setVisibility(ImageButton.VISIBLE);

            talk_button.setBackgroundResource(android.R.color.transparent);
            talk_button.setImageResource(R.drawable.talk_button);
            talk_button.setVisibility(ImageButton.VISIBLE);

            if (Globales.appMode==1) {
                talk_mode_toggle_button.setVisibility(ToggleButton.VISIBLE);
            } else {
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
        } else if (buttonState==3) {
            call_button.setEnabled(true);
            call_button.setImageResource(R.drawable.call_button_calling);
            call_button.setVisibility(ImageButton.VISIBLE);

            talk_button.setBackgroundResource(R.anim.spinning);
            talk_button.setImageResource(android.R.color.transparent);
            talk_button.setVisibility(ImageButton.VISIBLE);
            talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
        }
    }
//*****Funciones para contactos*******************************************************************************************************************
    public static void showCurrentContact() {
        // Shown on the header only when the contact list is empty.
        String currName = "Sin contactos";

        if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList>=Globales.contactsArrayList.size())
            Globales.lastContactIndexArrayList=0;

        if (Globales.lastContactIndexArrayList<0 && Globales.contactsArrayList.size()>0) Globales.lastContactIndexArrayList=0;

        Drawable left=null, right=null;
        if (Globales.contactsArrayList.size()>0) {
            if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size()) {
                currName = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList).name;
                contactListButton.setText(currName);
                right = ctx.getResources().getDrawable(R.drawable.menu_down_arrow_enabled);
                // setCompoundDrawables uses each drawable's bounds as given, so bounds must be set
                // first: 32 by 32 for the left icon and 16 by 16 for the arrow.
                right.setBounds( 0, 0, 16, 16);
                if (Globales.appState==Globales.APP_BUSY) {
                    setCallButtonState(2);
                } else {
                    setCallButtonState(1);
                }

                left = ctx.getResources().getDrawable(R.drawable.ic_contact);
                left.setBounds( 0, 0, 32, 32);
                contactListButton.setCompoundDrawables(left, null, right, null);
                left.setBounds( 0, 0, 32, 32);
                right.setBounds( 0, 0, 16, 16);

                //Obtener la foto del contacto
                String sUri = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList).strPhotoUri;
                // The photo is read through the content resolver; an IOException falls back to the
                // default contact icon. strPhotoUri must not be null here, and an empty string
                // means there is no photo.
                if (sUri.length()>0) {
                    Uri contactPhotoUri = Uri.parse(sUri);
                    if (contactPhotoUri!=null) {
                        InputStream in;
                        try {
                            in = ctx.getContentResolver().openInputStream(contactPhotoUri);
                            left = Drawable.createFromStream(in, contactPhotoUri.toString());
                            in.close();
                        } catch (IOException e) {
                            left = ctx.getResources().getDrawable(R.drawable.ic_contact);
                        }
                        left.setBounds( 0, 0, 32, 32);
                        contactListButton.setCompoundDrawables(left, null, right, null);
                        left.setBounds( 0, 0, 32, 32);
                        right.setBounds( 0, 0, 16, 16);
                    }
                }
            } else {
                currName = "";
                contactListButton.setText(currName);
                contactListButton.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
                setCallButtonState(0);
            }
        } else {
            contactListButton.setText(currName);
            contactListButton.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
            setCallButtonState(0);
        }
        if (Globales.contactsArrayList.size()>0 && Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size()) {
            Globales.currentContact = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList);
        } else {
            Globales.currentContact=null;
            Globales.lastContactIndexArrayList=-1;
        }
    }
//*************************************************************************************************************************************************
    static void checkStateTransport() {
        if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList>=Globales.contactsArrayList.size()) {
            if (Globales.contactsArrayList.size()>0) {
                Globales.lastContactIndexArrayList = 0;
            } else {
                Globales.lastContactIndexArrayList = -1;
            }
        }


        if (Globales.wifiState==-1) wifi_button.setImageResource(R.drawable.ic_wifi);
        if (Globales.wifiState==0) wifi_button.setImageResource(R.drawable.ic_wifi_enabled);
        if (Globales.wifiState==1) wifi_button.setImageResource(R.drawable.ic_wifi_connected);

        if (Globales.bluetoothState==-1) bluetooth_button.setImageResource(R.drawable.ic_bluetooth);
        if (Globales.bluetoothState==0) bluetooth_button.setImageResource(R.drawable.ic_bluetooth_enabled);
        if (Globales.bluetoothState==1) bluetooth_button.setImageResource(R.drawable.ic_bluetooth_connected);

        showOrHideConnectAndTalkButtons();
    }
//*************************************************************************************************************************************************
    private static void showOrHideConnectAndTalkButtons() {
        byte transportType = Contactos.getTransportType(Globales.currentContact);

        //If WIFI enabled
        if (transportType==1) {
            //Wifi Disabled
            if (Globales.wifiState==-1) {
                if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size() ) {
                    if (Contactos.getTransportType(Globales.contactsArrayList.get(Globales.lastContactIndexArrayList))==1) setCallButtonState(0);
                }
                talk_button.setVisibility(ImageButton.GONE);
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
            //Wifi Connected
            if (Globales.wifiState==1) {
                if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size() ) {
                    if (Contactos.getTransportType(Globales.contactsArrayList.get(Globales.lastContactIndexArrayList))==1) setCallButtonState(2);
                }
                talk_button.setVisibility(ImageButton.VISIBLE);
                if (Globales.appMode==1) {
                    talk_mode_toggle_button.setVisibility(ToggleButton.VISIBLE);
                } else {
                    talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
                }
            }
            //Wifi Enabled
            if (Globales.wifiState==0) {
                if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size() ) {
                    if (Contactos.getTransportType(Globales.contactsArrayList.get(Globales.lastContactIndexArrayList))==1) setCallButtonState(1);
                }
                talk_button.setVisibility(ImageButton.GONE);
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
        }
        //If BLUETOOTH enabled
        if (transportType==2) {
            //Bluetooth Disabled
            if (Globales.bluetoothState==-1) {
                if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size() ) {
                    if (Contactos.getTransportType(Globales.contactsArrayList.get(Globales.lastContactIndexArrayList))==2) setCallButtonState(0);
                }
                talk_button.setVisibility(ImageButton.GONE);
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
            //Bluetooth Connected
            if (Globales.bluetoothState==1) {
                if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size() ) {
                    if (Contactos.getTransportType(Globales.contactsArrayList.get(Globales.lastContactIndexArrayList))==2) setCallButtonState(2);
                }
                talk_button.setVisibility(ImageButton.VISIBLE);
                talk_mode_toggle_button.setVisibility(ToggleButton.VISIBLE);
            }
            //Bluetooth Enabled
            if (Globales.bluetoothState==0) {
                if (Globales.lastContactIndexArrayList>=0 && Globales.lastContactIndexArrayList<Globales.contactsArrayList.size() ) {
                    if (Contactos.getTransportType(Globales.contactsArrayList.get(Globales.lastContactIndexArrayList))==2) setCallButtonState(1);
                }
                talk_button.setVisibility(ImageButton.GONE);
                talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            }
        }
        //If there is no transports open, hide talk button, disable and hide connect button (call_button)
        if (transportType!=1 && transportType!=2) {
            talk_button.setVisibility(ImageButton.GONE);
            talk_mode_toggle_button.setVisibility(ToggleButton.GONE);
            setCallButtonState(0);
        }
    }
//*************************************************************************************************************************************************
    private static void connectToContact(Contactos.Contact contact) {
        if (AudioStreaming.ConnectToTarget(Contactos.getTransportType(contact))) {
            setCurrentTrasportState(Globales.TRANSPORT_STATE_CONNECTED);
            showCurrentContact();
            checkStateTransport();
            setCallButtonState(2);
        } else {
            //Error en la conexion para enviar el audio
            disconnectFromContact(contact);
        }
    }
//*************************************************************************************************************************************************
    static void disconnectFromContact(Contactos.Contact contact) {
        stopLostConnectionTimer();

        AudioStreaming.StopReceiving();
        AudioStreaming.StopStreaming();

        setCurrentTrasportState(Globales.TRANSPORT_STATE_DISCONNECTED);
        Globales.appState = Globales.APP_READY;

        showCurrentContact();
        checkStateTransport();
    }
//*************************************************************************************************************************************************
    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(myWifiReceiver, filter);
    }
//*************************************************************************************************************************************************
    private void unregisterWifiReceiver() {
        unregisterReceiver(myWifiReceiver);
    }
//*************************************************************************************************************************************************
    static void preConnectToTarget(Contactos.Contact contact) {
        Globales.appState = Globales.APP_CALLING;                         //Cambiamos el estado de la app
        setCallButtonState(3);                         //Cambiamos el estado de la UI
        startLostConnectionTimer(Globales.MAX_LOST_CONNECTION_WAIT);               //Disparamos el timer de conexion perdida

        //Determinamos el tipo de transporte para ver por donde enviamos el comando de Llamada
        if (Contactos.getTransportType(contact)==2) {
            Globales.BT.connectToTargetMACAddress(contact.macBluetooth);
        }
        if (Contactos.getTransportType(contact)==1) {
            Globales.localUDPControl.connectToTargetIP(contact.ipWifi);                     //Conectamos el socket UDP por donde enviamos el comando.
            Globales.localUDPControl.sendString(Globales.CMD_PING+"&fromip="+Globales.locaWiFiIP+"&frommac="+Globales.locaWiFiMAC+"&");      // Enviamos el comando PING
        }
    }

//----- Contact List Dialog--------------------------------------------------------------------------------
    private ListView contactsListView;
    /**
     * Built anew on each opening, using the shared contacts adapter, so the list always shows
     * Globales.contactsArrayList. Back closes it and repaints the header, and any dismissal clears
     * the guard flag set by the contact button's touch listener.
     */
    private void openContactsListDialog() {
        Globales.userEventsHistory += "di";

        contactListDialog = new Dialog(ctx);
        contactListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactListDialog.setContentView(R.layout.contact_list_dialog_layout);

        ImageButton contact_list_add_wf_contact = (ImageButton) contactListDialog.findViewById(R.id.contact_list_add_wf_contact);
        contact_list_add_wf_contact.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {
                Globales.userEventsHistory += "dj";

                closeContactsListDialog();

                startActivity(new Intent(ctx, WifiConfigActivity.class));
            }
        });
        ImageButton contact_list_add_bt_contact = (ImageButton) contactListDialog.findViewById(R.id.contact_list_add_bt_contact);
        contact_list_add_bt_contact.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {
                Globales.userEventsHistory += "dk";

                closeContactsListDialog();
                startActivity(new Intent(ctx, BluetoothConfigActivity.class));
            }
        });

        //Asignar el adapter al listview
        contactsListView = (ListView) contactListDialog.findViewById(R.id.contact_list_ListView);
        contactsListView.setAdapter(Globales.contactsAdapter);

        contactListDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Globales.userEventsHistory += "dl";

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeContactsListDialog();
                    showCurrentContact();
                }
                // Only the back key is consumed; every other key reaches the dialog normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        contactListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                buttonContactListTouched=false;
            }
        });

        // The dialog is stretched to the full display width and wraps its content in height; the
        // other dialogs in this class use the same sizing.
        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay(); 
        contactListDialog.getWindow().setLayout(display.getWidth(), LayoutParams.WRAP_CONTENT);

        contactListDialog.show();
    }

    static void closeContactsListDialog() {
        if (contactListDialog!=null) contactListDialog.dismiss();
        buttonContactListTouched=false;
    }
//----- Incomming Call Dialog--------------------------------------------------------------------------------
    private static void openIncommingCallDialog(final Contactos.Contact incommingContact) {
        Globales.userEventsHistory += "de";

        wakeUpDevice(ctx);

        //Inicializar el sonido de timbre.
        LibApp.startRinger(ctx);

        incommingCallDialog = new Dialog(ctx);
        incommingCallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        incommingCallDialog.setContentView(R.layout.incoming_call);

        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay(); 
        incommingCallDialog.getWindow().setLayout(display.getWidth(), LayoutParams.WRAP_CONTENT);
        incommingCallDialog.show();

        //Ponemos el nombre del contacto
        final TextView incomming_call_contactNameTextView = (TextView) incommingCallDialog.findViewById(R.id.incomming_call_contactNameTextView);
        if (incommingContact == null) {
            incomming_call_contactNameTextView.setText("?");
        } else {
            incomming_call_contactNameTextView.setText(incommingContact.name);
        }

        //Ponemos la foto del contacto
        final ImageView incomming_call_contactPhotoImageView = (ImageView) incommingCallDialog.findViewById(R.id.incomming_call_contactPhotoImageView);
        if (incommingContact!=null) {
            // The photo is set only when strPhotoUri is a non-empty string; the field must not be
            // null.
            if (incommingContact.strPhotoUri.length()>0) {
                Uri contactPhotoUri = Uri.parse(incommingContact.strPhotoUri);
                if (contactPhotoUri!=null) {
                    incomming_call_contactPhotoImageView.setImageURI(contactPhotoUri);
                }
            }
        }

        final Button incomming_call_acceptButton = (Button) incommingCallDialog.findViewById(R.id.incomming_call_acceptButton);
        incomming_call_acceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {
                Globales.userEventsHistory += "df";

                //Detener la reproduccion del rington
                LibApp.stopRinger();

                closeIncommingCallDialog();

                // The busy state is set before acceptIncommingCall so that
                // showOrHideConnectAndTalkButtons, called inside it, already sees a live talk.
                Globales.appState = Globales.APP_BUSY;
                acceptIncommingCall(incommingContact);
                sendCommand("ACCEPT_INC_CALL"); //Responder al que nos llamo diciendo que aceptamos
            }
        });
        final Button incomming_call_cancelButton = (Button) incommingCallDialog.findViewById(R.id.incomming_call_cancelButton);
        incomming_call_cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {
                Globales.userEventsHistory += "dg";

                //Detener la reproduccion del rington
                LibApp.stopRinger();

                closeIncommingCallDialog();
                sendCommand("CANCEL_INC_CALL"); //Responder al que nos llamo diciendo que cancelamos
                Globales.appState = Globales.APP_READY;
            }
        });
        incommingCallDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Globales.userEventsHistory += "dh";

                //Detener la reproduccion del rington
                LibApp.stopRinger();

                closeIncommingCallDialog();
                sendCommand("CANCEL_INC_CALL"); //Responder al que nos llamo diciendo que cancelamos
                Globales.appState = Globales.APP_READY;
            }
        });
    }

    /**
     * Also gives back the wake lock and keyguard lock taken by wakeUpDevice; both are set
     * together, so a non-null wl means keyguardLock is non-null too.
     */
    private static void closeIncommingCallDialog() {
        if (incommingCallDialog!=null) {
            incommingCallDialog.dismiss();
            incommingCallDialog=null;
        }
        if (wl!=null) { wl.release(); wl=null; keyguardLock.reenableKeyguard(); keyguardLock=null; }
    }

    /**
     * An unknown caller is added to the contacts and given index 0. The caller becomes the current
     * contact at once, while the audio link opens only after 500 ms so the dialog can close and
     * the caller can open its streaming socket; the button update below runs before that delay
     * ends.
     */
    private static void acceptIncommingCall(final Contactos.Contact incommingContact) {
        //Verificamos si el telefono que llama esta en nuestra lista de contactos
        int contactIndex = Contactos.getContactIndex(incommingContact);
        if (contactIndex<0) {
            Contactos.AddToContacts(incommingContact);
            contactIndex=0;
        }

        //Hacemos del telefono que llama el contacto actual si no es el mismo, por si queremos llamar directo desde la pantalla de call
        Globales.currentContact = incommingContact;
        Globales.lastContactIndexArrayList = contactIndex;

        //Esperamos 500ms para que se cierre el dialogo y abra el socket de Streaming en el otro lado
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Globales.appState = Globales.APP_BUSY;

                //Cambiamos a la pantalla de llamada por si estaba en la de chat
                setAppMode(1);

                //Conectar los sockets para Streaming
                AudioStreaming.currentTransport = Contactos.getTransportType(incommingContact);

                connectToContact(incommingContact);

                //Empezar a reproducir el audio recibido
                AudioStreaming.StartReceiving();
            }
        }, 500);
        showOrHideConnectAndTalkButtons();
    }
//----- Outgoing Call Dialog-------------------------------------------------------------------------------
    static void openOutgoingCallDialog(Contactos.Contact contact) {
        Globales.userEventsHistory += "da";
        
        //Disparar el Timer de fin de llamada, si no conteste el que llamamos (o por medio de un cancel)
        startLostConnectionTimer(Globales.MAX_LOST_CONNECTION_WAIT);
        
        outgoingCallDialog = new Dialog(ctx);
        outgoingCallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        outgoingCallDialog.setContentView(R.layout.outgoing_call);
        outgoingCallDialog.setCancelable(true);

        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay(); 
        outgoingCallDialog.getWindow().setLayout(display.getWidth(), LayoutParams.WRAP_CONTENT);
        outgoingCallDialog.show();

        final TextView outgoing_call_actionTextView = (TextView) outgoingCallDialog.findViewById(R.id.outgoing_call_actionTextView);
        outgoing_call_actionTextView.setText(ctx.getResources().getString(R.string.talk_outgoing_call));
        outgoing_call_actionTextView.setTextColor(Color.GREEN);

        final TextView outgoing_call_contactNameTextView = (TextView) outgoingCallDialog.findViewById(R.id.outgoing_call_contactNameTextView);
        outgoing_call_contactNameTextView.setText(contact.name);

        final ImageView outgoing_call_contactPhotoImageView = (ImageView) outgoingCallDialog.findViewById(R.id.outgoing_call_contactPhotoImageView);
        if (contact.strPhotoUri.length()>0) {
            Uri contactPhotoUri = Uri.parse(contact.strPhotoUri);
            if (contactPhotoUri!=null) {
                outgoing_call_contactPhotoImageView.setImageURI(contactPhotoUri);
            }
        }
        final Button outgoing_call_cancelButton = (Button) outgoingCallDialog.findViewById(R.id.outgoing_call_cancelButton);
        outgoing_call_cancelButton.setVisibility(Button.VISIBLE);
        outgoing_call_cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {
                Globales.userEventsHistory += "db";

                stopLostConnectionTimer();
                closeOutgoingCallDialog();
                sendCommand("CANCEL_OUT_CALL");
                Globales.appState = Globales.APP_READY;
                setCallButtonState(1);
            }
        });
        final Button outgoing_call_acceptButton = (Button) outgoingCallDialog.findViewById(R.id.outgoing_call_acceptButton);
        outgoing_call_acceptButton.setVisibility(Button.GONE);
        outgoing_call_acceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {
                Globales.userEventsHistory += "dc";

                stopLostConnectionTimer();
                closeOutgoingCallDialog();
                sendCommand("CANCEL_OUT_CALL");
                Globales.appState = Globales.APP_READY;
                setCallButtonState(1);
            }
        });
        outgoingCallDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Globales.userEventsHistory += "dd";

                stopLostConnectionTimer();
                closeOutgoingCallDialog();
                sendCommand("CANCEL_OUT_CALL");
                Globales.appState = Globales.APP_READY;
                setCallButtonState(1);
            }
        });
        sendCommand("CALL"); //Llamamos al contacto
    }

    /**
     * Dismisses and forgets the outgoing dialog; calling it with no dialog open does nothing.
     */
    static void closeOutgoingCallDialog() {
        if (outgoingCallDialog!=null) {
            outgoingCallDialog.dismiss();
            outgoingCallDialog=null;
        }
    }
    //*************************************************************************************************************************************************
    
    static void sendCommand(final String command) {
        if (command.length()!=0) {
            if (Globales.currentContact!=null) {
                byte transportType = Contactos.getTransportType(Globales.currentContact);
                if (transportType==1) {
                    Globales.localUDPControl.connectToTargetIP(Globales.currentContact.ipWifi);
                    Globales.localUDPControl.sendString(command);
                }
                if (transportType==2) {
                    byte[] send = command.getBytes();
                    Globales.BT.write(send);
                }
            }
        }
    }
    //*************************************************************************************************************************************************
    
    static void readCommand(String command, Object data) {
        if (command.length()!=0) {
            //Estado: Standby
            if (Globales.appState==Globales.APP_READY) {
                if (command.equals("CALL")) {
                    Globales.userEventsHistory += "ea";

                    Globales.appState = Globales.APP_RINGING;

                    //Dialog para notificar la llamada entrante y dar la opcion de aceptarla o rechazarla
                    openIncommingCallDialog(incommingContact);
                    return;
                }
                if (command.equals(Globales.CMD_PING)) {
                    Globales.userEventsHistory += "eb";

                    // data is the "fromip=...&frommac=..." string built by the handler's PING
                    // branch.
                    String strLocaWiFiIP, strLocaWiFiMAC, params=(String)data;
                    strLocaWiFiIP = Lib.getFieldValueFromUrl(params, "fromip", "&", "=");
                    strLocaWiFiMAC = Lib.getFieldValueFromUrl(params, "frommac", "&", "=");

                    String[] newdata = new String[]{strLocaWiFiIP, strLocaWiFiMAC};
                    //Buscamos el contacto que nos esta llamando
                    incommingContact = Contactos.getContactFromMACAddress(strLocaWiFiMAC, 1, newdata);

                    //Comparar la ip del contacto que trae el data contra la ip seteada en el contacto. Si no coinciden actualizamos.
                    if (!incommingContact.ipWifi.equals(strLocaWiFiIP)) {
                        incommingContact.ipWifi = strLocaWiFiIP;
                    }

                    // PING_OK goes straight back to the pinging device, not through sendCommand,
                    // because the caller may not be the current contact.
                    Globales.localUDPControl.connectToTargetIP(incommingContact.ipWifi);
                    Globales.localUDPControl.sendString(Globales.CMD_PING_OK); //Confirmamos decirle al que llama que estamos vivos
                    return;
                }
            }

            //Estado: Me estan llamando
            if (Globales.appState==Globales.APP_RINGING) {
                //Escuchando la llamada de un contacto
                if (command.equals("CANCEL_OUT_CALL")) {
                    Globales.userEventsHistory += "ec";

                    Globales.appState = Globales.APP_READY;
                    closeIncommingCallDialog();
                    LibApp.stopRinger();
                }
            } else if (Globales.appState==Globales.APP_CALLING) {
                //Estamos llamando a un contacto
                if (Strings.first(command, "CANCEL_INC_CALL".length()).equals("CANCEL_INC_CALL")) {
                    Globales.userEventsHistory += "ed";

                    stopLostConnectionTimer();
                    Globales.appState = Globales.APP_READY;
                    final TextView outgoing_call_actionTextView = (TextView) outgoingCallDialog.findViewById(R.id.outgoing_call_actionTextView);
                    outgoing_call_actionTextView.setText(ctx.getResources().getString(R.string.talk_call_rejected));
                    outgoing_call_actionTextView.setTextColor(Color.RED);
                    final Button outgoing_call_cancelButton = (Button) outgoingCallDialog.findViewById(R.id.outgoing_call_cancelButton);
                    outgoing_call_cancelButton.setVisibility(Button.GONE);
                    final Button outgoing_call_acceptButton = (Button) outgoingCallDialog.findViewById(R.id.outgoing_call_acceptButton);
                    outgoing_call_acceptButton.setVisibility(Button.VISIBLE);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() { 
                            closeOutgoingCallDialog();
                            sendCommand("CANCEL_OUT_CALL");
                            Globales.appState = Globales.APP_READY;
                            setCallButtonState(1);
                        }
                    }, 5000); 
                } else {
                    if (Strings.first(command, "ACCEPT_INC_CALL".length()).equals("ACCEPT_INC_CALL")) {
                        //Nos aceptaron la llamada
                        Globales.userEventsHistory += "ee";

                        stopLostConnectionTimer();
                        //te aceptaron la llamada asi que STREAMING de audio
                        Handler handlerD = new Handler();
                        // After a 100 ms delay the app becomes busy. Wi-Fi opens the audio sockets
                        // through connectToContact, while Bluetooth reuses the link already open
                        // and only repaints. Both paths then switch to the talk view and start
                        // receiving audio.
                        handlerD.postDelayed(new Runnable() {
                            public void run() { 
                                closeOutgoingCallDialog();
                                Globales.appState = Globales.APP_BUSY;

                                setCurrentTrasportState(Globales.TRANSPORT_STATE_CONNECTED);
                                AudioStreaming.currentTransport = Contactos.getTransportType(Globales.currentContact);
                                if (AudioStreaming.currentTransport == 1) {
                                    connectToContact(Globales.currentContact);
                                } else {
                                    setCurrentTrasportState(Globales.TRANSPORT_STATE_CONNECTED);
                                    showCurrentContact();
                                    checkStateTransport();
                                    setCallButtonState(2);
                                }

                                //Cambiamos a la pantalla de llamada por si estaba en la de chat
                                setAppMode(1);

                                AudioStreaming.StartReceiving();
                            }
                        }, 100); 
                    }
                    // PING_OK proves the peer is reachable; the ping timer stops, and
                    // openOutgoingCallDialog starts a new timer for the answer and sends CALL.
                    if (command.equals(Globales.CMD_PING_OK)) {
                        Globales.userEventsHistory += "ef";

                        stopLostConnectionTimer();
                        openOutgoingCallDialog(Globales.currentContact);
                    }
                }
            } else if (Globales.appState==Globales.APP_BUSY || Globales.appState==Globales.APP_READY) {
                //Me cancelan la llamada
                if (command.equals("CANCEL_OUT_CALL")) {
                    Globales.userEventsHistory += "eg";

                    LibApp.stopRinger();
                    disconnectFromContact(Globales.currentContact);
                } else if (Strings.first(command, "TERMINATE".length()).equals("TERMINATE")) {
                    Globales.userEventsHistory += "eh";

                    LibApp.stopRinger();
                    disconnectFromContact(Globales.currentContact);
                } else if (Strings.first(command, "CHAT".length()).equals("CHAT")) {
                    Globales.userEventsHistory += "ei";

                    // The transport field chooses which sender fields are read: fromip and frommac
                    // for 1, fromname and frommac for 2.
                    int transportType = Integers.parseInt(Lib.getFieldValueFromUrl(command, "transport", "&", "="));
                    String textoRecibido;

                    if (transportType==1) {
                        //Obtenemos la IP y la MAC que nos envia en el mensaje
                        String remoteWiFiIP = Lib.getFieldValueFromUrl(command, "fromip", "&", "=");
                        String remoteWifiMac = Lib.getFieldValueFromUrl(command, "frommac", "&", "=");

                        String[] newdata = new String[]{remoteWiFiIP, remoteWifiMac};
                        incommingContact = Contactos.getContactFromMACAddress(remoteWifiMac, 1, newdata);
                    }
                    if (transportType==2) {
                        //Obtenemos los datos bluetooth como nombre y MAC
                        String remoteBTname = Lib.getFieldValueFromUrl(command, "fromname", "&", "=");
                        String remoteBTMac = Lib.getFieldValueFromUrl(command, "frommac", "&", "=");

                        // For Bluetooth the array order is {mac, name}, the reverse of the Wi-Fi
                        // {ip, mac} order above.
                        String[] newdata = new String[]{remoteBTMac, remoteBTname};
                        incommingContact = Contactos.getContactFromMACAddress(remoteBTMac, 2, newdata);
                    }

                    //Verificamos si el telefono que llama esta en nuestra lista de contactos
                    int contactIndex = Contactos.getContactIndex(incommingContact);
                    // A sender not yet in the list is added, and its index is looked up again so
                    // the selection below points at the new entry.
                    if (contactIndex < 0) {
                        Contactos.AddToContacts(incommingContact);
                        contactIndex = Contactos.getContactIndex(incommingContact); //Obtener el index del nuevo contacto
                    }

                    //Si el mensaje no es del contacto actual cargamos su conversacion
                    if (Globales.currentContact == null || Globales.currentContact.equals(incommingContact)==false) {
                        //Recuperar la conversacion de DB guardada para el remoto
                        new Chat.LoadChatAsyncTask(ctx, Contactos.getContactMACAddress(incommingContact)).execute();
                    }
                    Globales.currentContact = Contactos.copyContact(incommingContact);
                    Globales.lastContactIndexArrayList = contactIndex;
                    showCurrentContact(); //Tenemos el contacto cargado, ahora con la lista de chat lo actualizamos.

                    //Procesar el mensaje y plotearlo
                    textoRecibido = Chat.decodeChatText(Lib.getFieldValueFromUrl(command, "text", "&", "="));

                    // An incoming chat always switches the screen to chat mode and hides the
                    // keyboard before the message is added.
                    setAppMode(2);
                    if (Globales.appMode==2) {
                        Lib.hideEditTextKeyboard(ctx, chat_mode_send_text_editText);
                    }
                    //Actualizar el mensaje en el arrayList (agregar un ListItem) y en la tabla chat de la DB.
                    Chat.ChatItem chatMsg = new Chat.ChatItem(textoRecibido, 2, Globales.chatArrayList.size(), Globales.currentContact);
                    Globales.chatArrayList.add(chatMsg);
                    Globales.chatConversationArrayAdapter.notifyDataSetChanged();
                    chat_listView.setSelection(Globales.chatConversationArrayAdapter.getCount() - 1);
                    Globales.chatDB.addChatMessage(chatMsg);

                    LibApp.playNotification(ctx);
                }
            }
        }
    }
//----------------------------------------------------------------------------------------------------
    static void startLostConnectionTimer(int delay) {
        stopLostConnectionTimer(); //Detenemos un timer anterior si estaba activo
        Globales.disconnectWaitTimer = new Timer();

        Globales.disconnectWaitTimer.schedule(new TimerTask() {
            public void run() {
                LibApp.sendDataToUI(mainMsgHandler, Globales.MSG_LOST_CONNECTION, -1, -1, -1);
            }
        }, delay);
    }

    /**
     * Cancels and purges the timer and clears the field; with no timer it does nothing, so callers
     * may call it freely.
     */
    static void stopLostConnectionTimer() {
        if (Globales.disconnectWaitTimer!=null) {
            Globales.disconnectWaitTimer.cancel();
            Globales.disconnectWaitTimer.purge();
            Globales.disconnectWaitTimer=null;
        }
    }
//----- Toggle Layer Function------------------------------------------------------------------------------
    private static void toggleLayer() {
        final LinearLayout layerView = (LinearLayout)((Activity)ctx).findViewById(R.id.top_layout_bottom);

        Boolean show=false;
        if (layerView.getVisibility()==View.GONE) {
            show=true;
        }
        final Boolean theShow = show;
        final LinearLayout advL = (LinearLayout)((Activity)ctx).findViewById(R.id.advLayout);
        advL.bringToFront();

        //Objeto de animacion
        Animation slide=null;

        if (show) {
            layerView.setVisibility(View.VISIBLE);
            slide = AnimationUtils.loadAnimation(ctx, R.anim.show_layer);
        } else {
            slide = AnimationUtils.loadAnimation(ctx, R.anim.hide_layer);
        }

        if (slide != null) {
            layerView.setAnimation(slide);
            layerView.startAnimation(slide);
            slide.setAnimationListener(new Animation.AnimationListener() {
            
                public void onAnimationEnd(Animation animation) {
                    if (theShow) {
                        toggle_layer_imageview.setImageResource(R.drawable.double_arrow_up);
                    } else {
                        layerView.setVisibility(View.GONE);
                        toggle_layer_imageview.setImageResource(R.drawable.double_arrow_down);

                    }
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }
//*************************************************************************************************************************************************
    private void modificarIPcontacto() {
        int i=0;
        Boolean found=false;

        while (!found && i<Globales.contactsArrayList.size()) {
            Contactos.Contact contacto = Globales.contactsArrayList.get(i);
            if (contacto.macWifi.equals("00:00:5E:00:53:01")==true) {
                contacto.ipWifi="192.168.0.200";
                Globales.contactsArrayList.set(i, contacto);
                found=true;
            }
            if (!found) i++;
        }

        if (found) {
            Settings.SaveDefaults(true);
        }
    }
//*****************************************************************************************************************
    // Held while the incoming call rings; closeIncommingCallDialog gives both back.
    private static PowerManager.WakeLock wl = null;
    /**
     * Taken together with wl in wakeUpDevice and given back with it in closeIncommingCallDialog.
     */
    private static KeyguardManager.KeyguardLock keyguardLock = null;
    /**
     * Runs only when screenActivateWhenIcommingCall is set. ACQUIRE_CAUSES_WAKEUP turns the screen
     * on as the lock is taken, and the keyguard is disabled so the ringing dialog shows over the
     * lock screen until closeIncommingCallDialog restores it.
     */
    private static void wakeUpDevice(Context ctx) {
        if (Globales.screenActivateWhenIcommingCall) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TAG");
            wl.acquire(); //Wake up screen

            KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock =  keyguardManager.newKeyguardLock("TAG");
            keyguardLock.disableKeyguard(); //unlock screen
        }
    }
//*************************************************************************************************************************************************
    private static void  openVolumeControlDialog() {
        volumeControlDialog = new Dialog(ctx);

        volumeControlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        volumeControlDialog.setContentView(R.layout.volume_control);
        volumeControlDialog.setCancelable(true);

        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay(); 
        volumeControlDialog.getWindow().setLayout(display.getWidth(), LayoutParams.WRAP_CONTENT);
        volumeControlDialog.show();

        SeekBar volume_ringtone_seekBar = (SeekBar)volumeControlDialog.findViewById(R.id.volume_ringtone_seekBar);
        SeekBar volume_notification_seekBar = (SeekBar)volumeControlDialog.findViewById(R.id.volume_notification_seekBar);
        SeekBar volume_voice_seekBar = (SeekBar)volumeControlDialog.findViewById(R.id.volume_voice_seekBar);

        final AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

        volume_ringtone_seekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_RING));
        volume_ringtone_seekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_RING));
        volume_ringtone_seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        am.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        volume_notification_seekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        volume_notification_seekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        volume_notification_seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        volume_voice_seekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volume_voice_seekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        volume_voice_seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
//*****************************************************************************************************************************************
    public static void startHelpTimer() {
        if (helpTimer==null) {
            helpNum=0;

            if (Globales.contactsArrayList.size()==0) {
                helpNum=1;
            } else {
                //No tenemos ninguna interfaz activa
                if (Globales.wifiState==-1 && Globales.bluetoothState==-1) {
                    helpNum=2;
                }
            }
            
            if (helpNum!=0) {
                helpTimer = new TimerClass();
                helpTimer.startTimer(Globales.HELP_TIMEOUT, new Runnable(){

                    public void run() {
                        MainActivity.helpTimer = null;
                        if (Globales.promptForHelp) {
                            new AlertDialog.Builder(MainActivity.ctx).setTitle(MainActivity.ctx.getResources().getString(R.string.help)).setMessage(MainActivity.ctx.getResources().getString(R.string.help_need_help_q)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new ContextualHelp(MainActivity.ctx, MainActivity.helpNum);
                                }
                            }).setNegativeButton(MainActivity.ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Cancels a pending help prompt; with none pending it does nothing.
     */
    public static void stopHelpTimer() {
        if (helpTimer!=null) {
            helpTimer.stopTimer();
            helpTimer=null;
        }
    }
//*************************************************************************************************************************************************
//*****Inner Classes**********************************************************************************
    private static class MainMsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Object[] objArr;
            switch (msg.what) {
                case Globales.MSG_WIFI_RESPONSE:

                    //Obtenemos nuevamente el buffer del UDP Control y el data del mensaje de UDP
                    objArr = (Object[]) msg.obj;
                    String buffer_str_cmd = (String) objArr[0];
                    Object data = objArr[1];

                    readCommand(buffer_str_cmd, data);

                    break;
                case Globales.MSG_LOST_CONNECTION: {
                        // While calling, the dialog shows the call as rejected for 5000 ms and
                        // then closes with CANCEL_OUT_CALL; without a dialog only the call button
                        // is reset.
                        if (Globales.appState==Globales.APP_CALLING) {
                            //no llego el ACK, no funciona la red WIFI
                            Globales.appState = Globales.APP_READY;
                            if (outgoingCallDialog!=null) {
                                final TextView outgoing_call_actionTextView = (TextView) outgoingCallDialog.findViewById(R.id.outgoing_call_actionTextView);
                                outgoing_call_actionTextView.setText(ctx.getResources().getString(R.string.talk_call_rejected));
                                outgoing_call_actionTextView.setTextColor(Color.RED);
                                final Button outgoing_call_cancelButton = (Button) outgoingCallDialog.findViewById(R.id.outgoing_call_cancelButton);
                                outgoing_call_cancelButton.setVisibility(Button.GONE);
                                final Button outgoing_call_acceptButton = (Button) outgoingCallDialog.findViewById(R.id.outgoing_call_acceptButton);
                                outgoing_call_acceptButton.setVisibility(Button.VISIBLE);

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                public void run() {
                                        closeOutgoingCallDialog();
                                        sendCommand("CANCEL_OUT_CALL");
                                        Globales.appState = Globales.APP_READY;
                                        setCallButtonState(1);
                                    }
                                }, 5000);
                            } else {
                                setCallButtonState(1);
                            }
                        } else if (Globales.appState==Globales.APP_RINGING) {
                            //El que llamo se desconecto...
                            Globales.appState = Globales.APP_READY;
                            closeIncommingCallDialog();
                            closeOutgoingCallDialog();
                            LibApp.stopRinger();
                        } else if (Globales.appState==Globales.APP_BUSY) {
                            //No llego el keepAlive de la llamada. Se desconecto.
                            LibApp.stopRinger();
                            // The talk is dropped locally, and the Wi-Fi audio target is
                            // disconnected so its port is released.
                            disconnectFromContact(Globales.currentContact);
                            //Desconectar el audio para dejar libre el puerto
                            AudioStreaming.DisconnectFromTarget(Globales.WIFI_TRANSPORT);
                        }
                    }
                    break;
            }
        }
    }
//----- UncaughtExceptionHandler--------------------------------------------------------------------------
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Builds a report from the Android release, device name, app version, the stack trace and the
     * userEventsHistory trail, hands it to LibApp.sendEmail addressed to Globales.email_autor,
     * then ends the process with status 2.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
    public void uncaughtException(Thread thread, Throwable ex) {

            //Catch exception
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();

            String errorReport = "Android " + Build.VERSION.RELEASE + "\n" + Lib.getDeviceName() + "\nversion " + Lib.getAppVersionName(ctx) + "\n";
            errorReport += stacktrace+"\n\n";
            errorReport += Globales.userEventsHistory;

            LibApp.sendEmail(ctx, Globales.email_autor, ctx.getResources().getString(R.string.app_name)+" - "+ctx.getResources().getString(R.string.help_menu_report_error), 
                             errorReport, ctx.getResources().getString(R.string.help_menu_report_error));

            System.exit(2); //Finalizar la aplicacion si ocurre un error fatal

            defaultUEH.uncaughtException(thread, ex);
        }
    };
    //*****************************************************************************************************************************************
}
