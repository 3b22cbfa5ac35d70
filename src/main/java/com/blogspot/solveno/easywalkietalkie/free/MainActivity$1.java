package com.blogspot.solveno.easywalkietalkie.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class MainActivity$1 extends Handler {
    public void handleMessage(Message msg) {
        if (msg.what == 231) {
            int connectionState = ((Integer) msg.obj).intValue();
            if (connectionState == 12) {
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("dm").toString();
                Globales.appState = 1;
                Globales.bluetoothState = 0;
                BluetoothConfigActivity.getLocalNameAndMACAddress();
                Bluetooth.showKnownDevices();
                MainActivity.checkStateTransport();
                Globales.BT.startListen();
                if (Contactos.getTransportType(Globales.currentContact) == 2 && Globales.bluetoothState != -1) {
                    Globales.BT.connectToTargetMACAddress(Globales.currentContact.macBluetooth);
                }
                MainActivity.stopLostConnectionTimer();
                if (!Globales.adIntersticialMostrado && MainActivity.interstitial.isReady()) {
                    Globales.adIntersticialMostrado = true;
                    MainActivity.interstitial.show();
                    return;
                }
                return;
            }
            if (connectionState == 10) {
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("dn").toString();
                if (Globales.wifiState == -1) {
                    Globales.appState = 0;
                }
                if (Globales.appState == 4) {
                    MainActivity.startLostConnectionTimer(15000);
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
                    Toast.makeText(MainActivity.ctx, MainActivity.ctx.getResources().getString(R.string.bt_connection_lost), 0).show();
                    MainActivity.startLostConnectionTimer(15000);
                    return;
                }
                return;
            }
        }
        if (msg.what == 233) {
            byte[] readBuf = (byte[]) msg.obj;
        } else if (msg.what == 232) {
            byte[] buffer = (byte[]) msg.obj;
            if (Globales.appState == 1 || Globales.appState == 3 || Globales.appState == 2) {
                String command = new String(buffer, 0, msg.arg1);
                if (command.length() > 0) {
                    MainActivity.readCommand(command, null);
                }
            }
            // While talking, incoming data is audio unless it is a control command
            if (Globales.appState == 4) {
                String str = new String(buffer);
                if (!Strings.first(str, "TERMINATE".length()).equals("TERMINATE")
                        && !Strings.first(str, "CHAT".length()).equals("CHAT")) {
                    AudioStreaming.speaker.write(buffer, 0, msg.arg1);
                    AudioStreaming.speaker.flush();
                    return;
                }
                MainActivity.readCommand(str, null);
                return;
            }
            return;
        } else if (msg.what == 234) {
            MainActivity.stopLostConnectionTimer();
        } else if (msg.what == 235) {
            String[] foundedDevice = (String[]) msg.obj;
            String deviceAddress = foundedDevice[0];
            String deviceName = foundedDevice[1];
            MainActivity.incommingContact = Contactos.getContactFromMACAddress(deviceAddress, 2, foundedDevice);
            if (Globales.appState == 2) {
                MainActivity.openOutgoingCallDialog(Globales.currentContact);
            }
        } else if (msg.what == 236) {
            if (Globales.appState == 2) {
                Globales.appState = 1;
                MainActivity.connectTries = MainActivity.connectTries - 1;
                if (MainActivity.connectTries > 0) {
                    Handler retryHandler = new Handler();
                    retryHandler.postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.preConnectToTarget(Globales.currentContact);
                        }
                    }, 100);
                } else {
                    MainActivity.connectTries = 3;
                    MainActivity.setCallButtonState(1);
                    MainActivity.checkStateTransport();
                    Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("el").toString();
                    ToastClass.show(MainActivity.ctx, R.layout.bt_unable_connect);
                }
            } else {
                Globales.appState = 1;
                MainActivity.setCallButtonState(1);
                MainActivity.checkStateTransport();
            }
        } else if (msg.what == 237) {
            Toast.makeText(MainActivity.ctx, (String) msg.obj, 0).show();
        } else if (msg.what == 1) {
            int index2;
            TextView tv;
            final Object[] parms = (Object[]) msg.obj;
            index2 = ((Integer) parms[0]).intValue();
            if (Globales.appState == 4) {
                if (index2 != Globales.lastContactIndexArrayList) {
                    new AlertDialog.Builder(MainActivity.ctx).setTitle(MainActivity.ctx.getResources().getString(R.string.talk_attention)).setMessage(new StringBuilder(String.valueOf(MainActivity.ctx.getResources().getString(R.string.talk_quest_cut_off_comm_with))).append(" '").append(Globales.currentContact.name).append("'?").toString()).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.sendCommand("TERMINATE");
                            MainActivity.disconnectFromContact(Globales.currentContact);
                            Globales.lastContactIndexArrayList = ((Integer) parms[0]).intValue();
                            if (Globales.lastContactIndexArrayList < Globales.contactsArrayList.size()) {
                                Globales.currentContact = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList);
                                TextView tv = (TextView) ((View) parms[1]).findViewById(R.id.contactText1);
                                MainActivity.contactListButton.setText(tv.getText().toString());
                                if (Globales.appMode == 2) {
                                    new Chat.LoadChatAsyncTask(MainActivity.ctx, Contactos.getContactMACAddress(Globales.currentContact)).execute(new String[0]);
                                }
                                MainActivity.closeContactsListDialog();
                                MainActivity.showCurrentContact();
                                MainActivity.checkStateTransport();
                                Settings.SaveDefault("last_contact_index");
                            }
                        }
                    }).setNegativeButton(MainActivity.ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.closeContactsListDialog();
                            MainActivity.showCurrentContact();
                            MainActivity.checkStateTransport();
                            Settings.SaveDefault("last_contact_index");
                        }
                    }).show();
                }
            } else {
                Globales.lastContactIndexArrayList = index2;
                if (Globales.lastContactIndexArrayList < Globales.contactsArrayList.size()) {
                    Globales.currentContact = Globales.contactsArrayList.get(Globales.lastContactIndexArrayList);
                    tv = (TextView) ((View) parms[1]).findViewById(R.id.contactText1);
                    MainActivity.contactListButton.setText(tv.getText().toString());
                    if (Contactos.getTransportType(Globales.currentContact) == 2 && Globales.bluetoothState != -1) {
                        Globales.BT.connectToTargetMACAddress(Globales.currentContact.macBluetooth);
                    }
                    if (Globales.appMode == 2) {
                        new Chat.LoadChatAsyncTask(MainActivity.ctx, Contactos.getContactMACAddress(Globales.currentContact)).execute(new String[0]);
                    }
                    MainActivity.closeContactsListDialog();
                    MainActivity.showCurrentContact();
                    MainActivity.checkStateTransport();
                    Settings.SaveDefault("last_contact_index");
                }
            }
        } else if (msg.what == 302) {
            int index2 = ((Integer) msg.obj).intValue();
            if (index2 < Globales.contactsArrayList.size()) {
                Contactos.currentEditedContact = Contactos.copyContact(Globales.contactsArrayList.get(index2));
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("eo").toString();
                Contactos.editContact(MainActivity.ctx, 0, index2, Contactos.currentEditedContact);
            }
        } else if (msg.what == 303) {
            final int index = ((Integer) msg.obj).intValue();
            if (index < Globales.contactsArrayList.size()) {
                new AlertDialog.Builder(MainActivity.ctx).setTitle(MainActivity.ctx.getResources().getString(R.string.talk_attention)).setMessage(new StringBuilder(String.valueOf(MainActivity.ctx.getResources().getString(R.string.quest_remove_contact))).append(" '").append(Globales.contactsArrayList.get(index).name).append("'?").toString()).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (index == Globales.lastContactIndexArrayList && Globales.appState == 4) {
                            MainActivity.sendCommand("TERMINATE");
                            MainActivity.disconnectFromContact(Globales.currentContact);
                        }
                        Contactos.RemoveContactItem(index);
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
        } else if (msg.what == 300) {
            if (Globales.contactsArrayList.size() == 1) {
                Globales.lastContactIndexArrayList = 0;
                MainActivity.showCurrentContact();
            }
            Globales.contactsAdapter.notifyDataSetChanged();
        } else if (msg.what == 301) {
            int index2 = ((Integer) msg.obj).intValue();
            if (index2 == Globales.lastContactIndexArrayList) {
                MainActivity.showCurrentContact();
            }
            Globales.contactsAdapter.notifyDataSetChanged();
        } else if (msg.what == 304) {
            MainActivity.closeContactsListDialog();
        } else if (msg.what == 100) {
            Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("dv").toString();
            Globales.appState = 1;
            Globales.wifiState = 0;
            WifiConfigActivity.getLocalIPandMACAddress(MainActivity.ctx);
            Globales.localUDPControl.startListen(MainActivity.mainMsgHandler, 104);
            MainActivity.checkStateTransport();
            AudioStreaming.StopStreaming();
            AudioStreaming.StartReceiving();
            if (!Globales.adIntersticialMostrado && MainActivity.interstitial.isReady()) {
                Globales.adIntersticialMostrado = true;
                MainActivity.interstitial.show();
            }
        } else if (msg.what == 101) {
            Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("dw").toString();
            if (Globales.bluetoothState == -1) {
                Globales.appState = 0;
            }
            if (Globales.appState == 4) {
                MainActivity.startLostConnectionTimer(15000);
            }
            Globales.wifiState = -1;
            Globales.localUDPControl.stopListen();
            MainActivity.checkStateTransport();
        } else if (msg.what == 104) {
            byte[] bytes = (byte[]) msg.obj;
            String stringMsg = new String(bytes);
            if (Strings.first(stringMsg, Globales.CMD_SCAN.length()).equals(Globales.CMD_SCAN)) {
                String targetIP = Lib.getFieldValueFromUrl(stringMsg, "fromip", "&", "=");
                if (!targetIP.equals(Globales.locaWiFiIP)) {
                    Globales.localUDPControl.connectToTargetIP(targetIP);
                    Globales.localUDPControl.sendString(new StringBuilder(String.valueOf(Globales.CMD_SCAN_OK)).append("&fromip=").append(Globales.locaWiFiIP).append("&frommac=").append(Globales.locaWiFiMAC).append("&").toString());
                }
            } else if (Strings.first(stringMsg, Globales.CMD_SCAN_OK.length()).equals(Globales.CMD_SCAN_OK)) {
                String targetIP = Lib.getFieldValueFromUrl(stringMsg, "fromip", "&", "=");
                String targetMAC = Lib.getFieldValueFromUrl(stringMsg, "frommac", "&", "=");
            } else if (Strings.first(stringMsg, Globales.CMD_PING.length()).equals(Globales.CMD_PING)) {
                String targetIP = Lib.getFieldValueFromUrl(stringMsg, "fromip", "&", "=");
                String targetMAC = Lib.getFieldValueFromUrl(stringMsg, "frommac", "&", "=");
                MainActivity.readCommand(Globales.CMD_PING, new StringBuilder("fromip=").append(targetIP).append("&frommac=").append(targetMAC).toString());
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
        } else if (msg.what == 2) {
            MainActivity.stopLostConnectionTimer();
            if (Globales.appState == 4) {
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("dx").toString();
                MainActivity.sendCommand("TERMINATE");
                Globales.appState = 1;
                MainActivity.setCurrentTrasportState((byte) 0);
                MainActivity.setCallButtonState(1);
                MainActivity.checkStateTransport();
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("em").toString();
                ToastClass.show(MainActivity.ctx, R.layout.talk_connection_lost);
            } else if (Globales.appState == 2) {
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("dy").toString();
                MainActivity.sendCommand("CANCEL_OUT_CALL");
                MainActivity.closeOutgoingCallDialog();
                Globales.appState = 1;
                MainActivity.setCurrentTrasportState((byte) 0);
                MainActivity.setCallButtonState(1);
                MainActivity.checkStateTransport();
                Globales.userEventsHistory = new StringBuilder(String.valueOf(Globales.userEventsHistory)).append("en").toString();
                ToastClass.show(MainActivity.ctx, R.layout.target_dont_respond);
            }
        } else {
            int what = msg.what;
            if (msg.what == 305) {
                Globales.contactsAdapter.notifyDataSetChanged();
            }
        }
    }
}
