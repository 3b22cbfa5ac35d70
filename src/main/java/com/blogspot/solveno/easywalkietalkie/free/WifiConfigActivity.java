/*
 * Lets the user switch Wi-Fi on or off, find other devices on the local network by broadcasting a
 * scan request over UDP, and pick one found device to edit as a contact. Nearly all state is
 * static, so the static wifiMsgHandler, which gets Wi-Fi on/off events and UDP packets from other
 * threads, updates the views and lists built by the latest onCreate. onCreate wires the views and
 * points the MSG_WIFI_RESPONSE handler of Globales.localUDPControl at wifiMsgHandler, and
 * onDestroy gives it back to MainActivity.mainMsgHandler. A scan clears both device lists,
 * broadcasts CMD_SCAN and fills them in step as CMD_SCAN_OK replies arrive, while two one-shot
 * timers offer to enable Wi-Fi or report that nobody answered.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

// -----------------------------------------------------------------------------------------------------------------------------------
public class WifiConfigActivity extends Activity {
	// -----------------------------------------------------------------------------------------------------------------------------------

	private static int devicesFound = 0;
	/**
	 * Shows the count of devices that answered the current scan; reset in scanWiFiDevices and
	 * raised in wifiMsgHandler.
	 */
	private static TextView countFoundTextView;

	/**
	 * The views are static so the static checkStateTransport and wifiMsgHandler can reach them;
	 * they hold the views from the most recent onCreate.
	 */
	private static  ToggleButton toggleButton;
	private static  Button scanButton;
	private static  Button addToContactsButton;

	private Boolean cancelarProceso = false;

	private static  Spinner deviceListDropdown;
	/**
	 * -1 means nothing chosen, and the add-contact click does nothing while it is negative. A
	 * spinner position is also a position in Contactos.wifiScanList, because both lists are
	 * appended together.
	 */
	private static int selectedDeviceIndex = -1;
	private static  ArrayAdapter<String> deviceListAdapter;
	/**
	 * Backing list of the spinner adapter, one IP string per answering device; being static, it
	 * keeps its entries across new instances until the next scan clears it.
	 */
	private static  ArrayList<String> deviceListItems = new ArrayList<String>();

	/**
	 * The activity from the latest onCreate, used by static code for toasts, resources and
	 * dialogs.
	 */
	static Context ctx;

	private static ProgressDialog mProgressDialog;
	/**
	 * Non-null only while the turn-on prompt is pending; start and stop use null as the idle
	 * marker.
	 */
	static TimerClass wiFiTimer = null;
	/**
	 * Non-null only while a scan is waiting for replies, which stops a second scan from starting
	 * another timer.
	 */
	private static TimerClass scanWiFiTimer = null;

	private static Dialog scanWiFiNotFoundDialog = null;
	
	/**
	 * Shows local IP and MAC, or question marks while Wi-Fi is off.
	 */
	private static TextView currentIPtextView;

	// -----------------------------------------------------------------------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifi_config);

		// Set before any listener or handler can run, since all static code reads ctx.
		ctx = this;

		currentIPtextView = (TextView) findViewById(R.id.wifi_config_textView1);
		countFoundTextView = (TextView) findViewById(R.id.wifi_config_textView2);
		
		toggleButton = (ToggleButton) findViewById(R.id.wifi_config_toggleButton);
		toggleButton.setOnClickListener(new View.OnClickListener() { 
			// -----------------------------------------------------------------------------------------------------------------------------------
			public void onClick(View v) {
				// -----------------------------------------------------------------------------------------------------------------------------------
				// aqui se prende o se apaga el wifi

				Globales.userEventsHistory += "ba";

				// The user already acted, so the pending turn-on prompt must not pop up
				// afterwards.
				stopWiFiTimer();

				// Only asks the system to switch; the toggle and labels are refreshed later, when
				// WifiReceiver posts MSG_WIFI_ON or MSG_WIFI_OFF to wifiMsgHandler.
				toggleWifi();
			} 

		});

		scanButton = (Button) findViewById(R.id.wifi_config_scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() { 
			// -----------------------------------------------------------------------------------------------------------------------------------
			public void onClick(View v) {
				// -----------------------------------------------------------------------------------------------------------------------------------
				// aqui comienza el scaneo de aparatos

				Globales.userEventsHistory += "bb";

				// -1: wifi apagado
				if (Globales.wifiState != -1) {
					scanWiFiDevices();
				}

			} 

		});

		deviceListDropdown = (Spinner) findViewById(R.id.wifi_config_spinner1);
		// The adapter wraps deviceListItems itself, so adding to that list and calling
		// notifyDataSetChanged is how the spinner gets new entries.
		deviceListAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, deviceListItems);
		deviceListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceListDropdown.setAdapter(deviceListAdapter);
		deviceListDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// -----------------------------------------------------------------------------------------------------------------------------------
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// guardar la seleccion
				selectedDeviceIndex = arg2;

				Globales.userEventsHistory += "bc";

			}

			// -----------------------------------------------------------------------------------------------------------------------------------
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		addToContactsButton = (Button) findViewById(R.id.wifi_config_add_contact_button);
		addToContactsButton.setOnClickListener(new View.OnClickListener() { 
			// -----------------------------------------------------------------------------------------------------------------------------------
			public void onClick(View v) {
				// -----------------------------------------------------------------------------------------------------------------------------------
				// aqui se agrega un contacto a la lista de contactos

				if (selectedDeviceIndex >= 0) {

					Globales.userEventsHistory += "bd";

					// Must run first: it sets Contactos.currentEditedContact, which the next call
					// passes to the editor.
					getSelectedDeviceInContactList();

					// editar el aparato seleccionado como contacto nuevo
					Contactos.editContact(ctx, 1, selectedDeviceIndex, Contactos.currentEditedContact);

				}

			} 

		});

		// de una vez mandar poner el handler especial redirigido para wifi
		Globales.localUDPControl.setMsgHandler(WifiConfigActivity.wifiMsgHandler, Globales.MSG_WIFI_RESPONSE);

		// Syncs buttons with Globales.wifiState as it already stands, since no on/off message may
		// arrive while this screen is open.
		checkStateTransport();

		// de una vez iniciar el timer que pregunta si se enciende el wifi
		startWiFiTimer();

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {

		// Both timers are cancelled so their toast or dialog cannot appear over another screen;
		// startWiFiTimer runs only from onCreate, so resuming does not reschedule the prompt.
		stopWiFiTimer();

		stopScanWiFiTimer();

		super.onPause();

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// -----------------------------------------------------------------------------------------------------------------------------------

		// Desmension del handler de wifi para que se regrese al estado original
		super.onDestroy();
		// Hands UDP responses back to the main screen's handler so packets arriving after this
		// screen closes go there instead of to wifiMsgHandler.
		Globales.localUDPControl.setMsgHandler(MainActivity.mainMsgHandler, Globales.MSG_WIFI_RESPONSE);

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// -----------------------------------------------------------------------------------------------------------------------------------
		super.onActivityResult(reqCode, resultCode, data);

		// Only the phone-contact picker result is handled; other request codes fall through.
		switch (reqCode) {

		case (Globales.MSG_PICK_CONTACT_FROM_PHONE) :
			// para leer un contacto con picker
			if (resultCode == Activity.RESULT_OK) {

				// Empty name and null photo stay in place when the returned cursor has no row.
				String phoneContactName = "";
				Uri phoneContactPhotoUri = null;

				Uri contactData = data.getData();
				// managedQuery ties the cursor's lifetime to this activity, so it is not closed
				// here.
				Cursor c =  managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					// The contact _ID is used both to find its phone rows and to build its photo
					// URI.
					String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));

					if (hasPhone.equalsIgnoreCase("1")){
						// Looks up phone rows for this contact and reads the number column of the
						// first one; this cursor is not managed, so it is closed right away.
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, 
								null, null);
						phones.moveToFirst();
						phones.getString(phones.getColumnIndex("data1"));
						phones.close();

					}

					phoneContactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
					phoneContactPhotoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				}

				// The picked name and photo go into the contact being edited, and the name also
				// into the editor's text field so it shows at once.
				Contactos.currentEditedContact.name = phoneContactName;
				Contactos.currentEditedContact.strPhotoUri = phoneContactPhotoUri.toString();

				Contactos.currentEditedContactEditText.setText(phoneContactName);

			}
			break;
		}

	}

	
	// -----------------------------------------------------------------------------------------------------------------------------------
	private static void checkStateTransport() {
		// -----------------------------------------------------------------------------------------------------------------------------------
		if (Globales.wifiState == -1) {
			// Wi-Fi off: toggle unchecked, address placeholders, and scanning and adding disabled.
			toggleButton.setChecked(false);
			currentIPtextView.setText("IP: ?.?.?.?" + "\n" + "MAC: ?:?:?:?:?:?");
			scanButton.setEnabled(false);
			addToContactsButton.setEnabled(false);
		}

		// States 0 and 1 both count as on; any other value leaves the views as they are.
		if (Globales.wifiState == 1 || Globales.wifiState == 0) {
			toggleButton.setChecked(true);
			currentIPtextView.setText("IP: " + Globales.locaWiFiIP + "\n" + "MAC: " + Globales.locaWiFiMAC);
			scanButton.setEnabled(true);

			// Adding a contact needs at least one found device.
			if (deviceListItems.size() == 0) {
				addToContactsButton.setEnabled(false);
			} else {
				addToContactsButton.setEnabled(true);
			}
		}

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	public static void getLocalIPandMACAddress(Context ctx) {
		// -----------------------------------------------------------------------------------------------------------------------------------

		Globales.locaWiFiIP = Networking.Utils.getIPAddress(true);
		// Stored in Globales because every CMD_SCAN and CMD_SCAN_OK message carries them and the
		// handler compares incoming fromip against this IP.
		Globales.locaWiFiMAC = Networking.Utils.getMACAddress(ctx);

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	public static final Handler wifiMsgHandler = new Handler() {
		// -----------------------------------------------------------------------------------------------------------------------------------
		// Define the Handler that receives messages from other threads

		@Override
		public void handleMessage(Message msg) {

			// 0: texto para mostrar
			if (msg.what == Globales.MSG_TOAST) {
				// ctx is the latest activity, so the toast uses its context.
				Toast.makeText(ctx, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}

			// 100: wifi conectado
			if (msg.what == Globales.MSG_WIFI_ON) {
				// Wi-Fi alone is enough to make the app ready, whatever Bluetooth's state.
				Globales.appState = Globales.APP_READY; 

				Globales.wifiState = 0;
				// Re-read on each connect so later scan messages carry the address of the network
				// just joined.
				getLocalIPandMACAddress(ctx);

				// From here incoming UDP packets come back to this handler as MSG_WIFI_RESPONSE.
				Globales.localUDPControl.startListen(WifiConfigActivity.wifiMsgHandler, Globales.MSG_WIFI_RESPONSE);
				checkStateTransport();

				AudioStreaming.StartReceiving();

			} else { 
				// 101: wifi desconectado
				if (msg.what == Globales.MSG_WIFI_OFF) {

					// The app becomes not ready only if Bluetooth is also off, so one remaining
					// transport keeps it ready.
					if (Globales.bluetoothState == -1) {
						Globales.appState = Globales.APP_NOT_READY; 
					}

					Globales.wifiState = -1;
					Globales.localUDPControl.stopListen();

					checkStateTransport();

				}

				// 104: datos recibidos por UDP
				if (msg.what == Globales.MSG_WIFI_RESPONSE) {

					byte[] response_bytes = (byte[]) msg.obj;
					// msg.arg1 is the count of valid bytes, so only that prefix of the buffer is
					// decoded; e.g. a 1024-byte buffer with arg1 20 yields a 20-character string.
					String response = new String(response_bytes, 0, msg.arg1);

					// Commands are matched by prefix: the first CMD_SCAN.length() characters are
					// compared. A request looks like CMD_SCAN + "&fromip=<ip>&".
					String reqName = Strings.first(response, Globales.CMD_SCAN.length());

					if (reqName.equals(Globales.CMD_SCAN)) {
						// Extracts the value of key fromip from the "&"-separated key=value pairs.
						String targetIP = Lib.getFieldValueFromUrl(response, "fromip", "&", "="); 

						// A request whose fromip is this device's own IP gets no reply, so a
						// device never lists itself.
						if (! targetIP.equals(Globales.locaWiFiIP)) {
							Globales.localUDPControl.connectToTargetIP(targetIP);
							// Reply goes unicast to the requester with this device's IP and MAC;
							// the trailing "&" ends the last field for the parser.
							Globales.localUDPControl.sendString(Globales.CMD_SCAN_OK + "&fromip=" + Globales.locaWiFiIP + "&frommac=" + Globales.locaWiFiMAC + "&");

						}
					} else {

						// Checked only when the packet is not a scan request, using the reply
						// command's own prefix length.
						reqName = Strings.first(response, Globales.CMD_SCAN_OK.length());

						if (reqName.equals(Globales.CMD_SCAN_OK)) {
							String fromIp = Lib.getFieldValueFromUrl(response, "fromip", "&", "=");
							String fromMac = Lib.getFieldValueFromUrl(response, "frommac", "&", "=");

							// Replies are de-duplicated by MAC, so a device answering twice is
							// listed once.
							if (! Contactos.existWiFiMacAddressInScanList(fromMac)) {
								// The spinner list and the scan list are appended together,
								// keeping their indexes aligned for
								// getSelectedDeviceInContactList.
								deviceListItems.add(fromIp);
								deviceListAdapter.notifyDataSetChanged();

								Contactos.addToWifiScanList(fromIp, fromMac);

								addToContactsButton.setEnabled(true);

								// E.g. after the third distinct reply the label reads the
								// wf_devices_found text followed by 3.
								devicesFound++;

								countFoundTextView.setText(ctx.getResources().getString(R.string.wf_devices_found) + " " + devicesFound);

								String countFound = ctx.getResources().getString(R.string.wf_none_found_yet);

								if (devicesFound == 1) {
									countFound = ctx.getResources().getString(R.string.wf_one_found);
								}

								if (devicesFound > 1) {
									countFound = devicesFound + " " + ctx.getResources().getString(R.string.wf_more_found);
								}

							}

						}

					}

				}

			}

		}
	};

	// -----------------------------------------------------------------------------------------------------------------------------------
	static void toggleWifi() {
		// -----------------------------------------------------------------------------------------------------------------------------------

		if (Globales.wifiState == -1) {
			// -1 means off, so Wi-Fi is turned on; any other state turns it off.
			Networking.turnOnWifi(ctx);

			Globales.userEventsHistory += "bg";

		} else {
			Networking.turnOffWifi(ctx);

			Globales.userEventsHistory += "bh";

		}

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	private void getSelectedDeviceInContactList() {
		Contactos.Contact selectedDevice;
		// -----------------------------------------------------------------------------------------------------------------------------------
		if (selectedDeviceIndex >= 0 && selectedDeviceIndex < Contactos.wifiScanList.size()) {
			selectedDevice = Contactos.wifiScanList.get(selectedDeviceIndex);

			Boolean found = false;
			int i = 0;
			// Linear search of saved contacts by Wi-Fi MAC; it stops at the first match and i is
			// left on that index.
			while (! found && i < Globales.contactsArrayList.size()) {

				found = Globales.contactsArrayList.get(i).macWifi.equals(selectedDevice.macWifi);

				if (! found) {
					i++;
				}
			}

			// For a known device the saved name and photo are copied onto the scan entry, which is
			// written back, so the editor opens with them filled in.
			if (found) {
				selectedDevice.name = Globales.contactsArrayList.get(i).name;
				selectedDevice.strPhotoUri = Globales.contactsArrayList.get(i).strPhotoUri;
				Contactos.wifiScanList.set(selectedDeviceIndex, selectedDevice);
			} else {
				// An unknown device, or an index outside the scan list, gives a new empty
				// Contactos.Contact to edit.
				selectedDevice = new Contactos.Contact();
			}

		} else {
			selectedDevice = new Contactos.Contact();
		}

		// The result is passed on through this static field rather than returned.
		Contactos.currentEditedContact = selectedDevice;

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	private void scanWiFiDevices() {
		// -----------------------------------------------------------------------------------------------------------------------------------

		deviceListItems.clear();
		Contactos.clearWifiScanList();
		// Reset both lists before sending, so only devices answering this scan appear.
		deviceListAdapter.notifyDataSetChanged();

		// scan pero primero mandar el CMD_SCAN por la red local
		Globales.localUDPControl.connectToBroadcast(Globales.locaWiFiIP);
		// connectToBroadcast derives the broadcast target from the local IP, and the request
		// carries the sender's IP so peers know whom to answer.
		Globales.localUDPControl.sendString(Globales.CMD_SCAN + "&fromip=" + Globales.locaWiFiIP + "&");

		// Reset after sending; the scan timer reads it when it fires to decide whether to report
		// that nobody answered.
		devicesFound = 0;
		countFoundTextView.setText(ctx.getResources().getString(R.string.wf_devices_found) + " " + devicesFound);

		// If a scan timer is already running it is kept, not restarted.
		startScanWiFiTimer();

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	public static void startScanWiFiTimer() {
		// -----------------------------------------------------------------------------------------------------------------------------------
		if (scanWiFiTimer == null) {
			// One-shot: fires once after SCAN_WIFI_TIMEOUT and clears the field itself so the next
			// scan can start a new timer.
			scanWiFiTimer = new TimerClass();
			scanWiFiTimer.startTimer(Globales.SCAN_WIFI_TIMEOUT, new Runnable() {

				// -----------------------------------------------------------------------------------------------------------------------------------
				public void run() {
					// -----------------------------------------------------------------------------------------------------------------------------------

					scanWiFiTimer = null;

					// No replies by the time the timer fires shows the wifi_not_found layout.
					if (devicesFound == 0) {
						Globales.userEventsHistory += "be";

						ToastClass.show(ctx, R.layout.wifi_not_found);
					}

				}
			});

		}

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	public static void stopScanWiFiTimer() {
		// The null check lets this run when no scan timer is pending.
		if (scanWiFiTimer != null) {
			scanWiFiTimer.stopTimer();
			scanWiFiTimer = null;
		}

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	public static void startWiFiTimer() {
		// -----------------------------------------------------------------------------------------------------------------------------------
		if (wiFiTimer == null) {
			// After USER_TURN_ON_TRANSPORT_TIMEOUT, if Wi-Fi is still off, the user is asked
			// whether to turn it on.
			wiFiTimer = new TimerClass();
			wiFiTimer.startTimer(Globales.USER_TURN_ON_TRANSPORT_TIMEOUT, new Runnable() {

				// -----------------------------------------------------------------------------------------------------------------------------------
				public void run() {
					// -----------------------------------------------------------------------------------------------------------------------------------

					wiFiTimer = null;

					if (Globales.wifiState == -1) {

						new AlertDialog.Builder(ctx)
						.setTitle("")
						.setMessage(ctx.getResources().getString(R.string.wf_turn_on_q))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
							// -----------------------------------------------------------------------------------------------------------------------------------
							public void onClick(DialogInterface dialog, int which) {
								Globales.userEventsHistory += "bf";

								// State is still -1 here, so toggleWifi turns Wi-Fi on.
								toggleWifi();
							}
						})
						.setNegativeButton(ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
							// -----------------------------------------------------------------------------------------------------------------------------------
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						})
						.show();
					}

				}
			});
		}

	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	public static void stopWiFiTimer() {
		// The null check lets this run when no prompt timer is pending, e.g. from both the toggle
		// click and onPause.
		if (wiFiTimer != null) {
			wiFiTimer.stopTimer();
			wiFiTimer = null;
		}

	}

}
