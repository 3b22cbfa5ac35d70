/*
 * Shows and drives the Bluetooth settings screen: a toggle to turn the adapter on or off, the
 * local name and MAC, a scan button, a dropdown of found devices, a button to save the chosen
 * device as a contact, and a button that makes the device discoverable with a countdown. Widgets
 * and the context live in static fields set by onCreate, so the static handler and helpers act on
 * the most recently created screen. While the screen exists, Globales.BT sends its messages to
 * bluetoothMsgHandler, and onStop hands them back to the main screen. Two timers run: a delayed
 * offer to turn Bluetooth on, and the discoverable countdown.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothConfigActivity extends Activity {
	/**
	 * Length of the discoverable window requested, and the starting value of the countdown on the
	 * button.
	 */
	private static final int VISIBLE_SECONDS = 120;
	private static Button addToContactsButton;
	static Context ctx;
	private static TextView currentMACtextView;
	private static Button scanButton;
	private static ToggleButton toggleButton;
	private static Button visibleButton;
	private static Timer visibleTimer = null;
	/**
	 * Seconds shown on the visible button; startVisibleTimer resets it and each countdown tick
	 * lowers it by one.
	 */
	private static int currentSeconds = VISIBLE_SECONDS;
	/**
	 * Non-null only while the turn-on prompt is pending, which keeps at most one such timer armed.
	 */
	static TimerClass bluetoothTimer = null;


	//handle all messages received with this handler
	public static final Handler bluetoothMsgHandler = new Handler() {
		// Dispatches on msg.what: toast text, adapter state changes, scanned devices and countdown
		// ticks; other codes are ignored.
		@Override
	    public void handleMessage(Message msg) {
			if (msg.what == Globales.MSG_TOAST)
				Toast.makeText(ctx, (String)msg.obj, Toast.LENGTH_LONG).show();
			else
			if (msg.what == 231) {
				// obj carries the new state as an Integer; the codes 0, 1, 2 and 4, which are
				// neither on nor off, are only passed on to the main screen.
				int newState = (Integer) msg.obj;
				// On or turning on: records state 0, reads the local name and MAC, refreshes the
				// widgets, drops earlier scan results, then calls the main screen's handler
				// directly rather than posting to it.
				if ((newState == BluetoothAdapter.STATE_ON) || (newState == BluetoothAdapter.STATE_TURNING_ON)){
					Globales.bluetoothState = 0;
					Globales.localBluetoothName = Globales.BT.mAdapter.getName();
					Globales.localBluetoothMAC = Globales.BT.mAdapter.getAddress();
					checkStateTransport(); //cambia los botones etc
					Contactos.clearBluetoothScanList(); //clear transient lists
					MainActivity.mainMsgHandler.handleMessage(msg);
				}
				else
				if ((newState == BluetoothAdapter.STATE_OFF) || (newState == BluetoothAdapter.STATE_TURNING_OFF)) {
					// Off or turning off: marks state -1, tells the main screen, ends any
					// countdown and disables the widgets.
					Globales.bluetoothState = -1;
					MainActivity.mainMsgHandler.handleMessage(msg); //for Main Activity
					stopVisibleTimer();
					checkStateTransport(); //cambia los botones etc
				}
				else
				if (newState == 2)
					MainActivity.mainMsgHandler.handleMessage(msg); //for Main Activity
				else
				if (newState == 2)
					MainActivity.mainMsgHandler.handleMessage(msg); //for Main Activity
				else
				if ((newState == 1) || (newState == 0))
					MainActivity.mainMsgHandler.handleMessage(msg); //for Main Activity 
				else
				if (newState == 4)
					MainActivity.mainMsgHandler.handleMessage(msg); //for Main Activity 
			}
			else
			if (msg.what == Globales.MSG_ADD_BLUETOOTH_DEVICE){ //Agrega dispositivo escaneado a la lista d contactos
				String scannedListItem = (String) msg.obj;
				String pName, pMac;
				// The item is split using & and = as separators, and its name and mac fields
				// become a scan-list entry; the add button is enabled because there is now
				// something to add.
				pName = Lib.getFieldValueFromUrl(scannedListItem, "name", "&", "=");
				pMac = Lib.getFieldValueFromUrl(scannedListItem, "mac", "&", "=");
				Contactos.addToBluetoothScanList(pName, pMac);
				//enable button "agregar a contactos"
				addToContactsButton.setEnabled(true);
			}
			else
			if (msg.what == Globales.MSG_BLUETOOTH_VISIBLE_COUNTDOWN){
				// Each tick shows the remaining seconds and then counts down, so the first tick
				// shows 120 and leaves 119. The countdown ends only when the adapter is no longer
				// connectable and discoverable, and stopVisibleTimer then restores the button.
				if (Globales.BT.mAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					//update visible button text
					visibleButton.setEnabled(false);
					visibleButton.setText(ctx.getResources().getString(R.string.bt_device_visible)+" "+currentSeconds);
					currentSeconds--;
				}
				else
					stopVisibleTimer();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_config);
		// ctx is set before anything else runs because the static helpers read it for strings,
		// toasts and dialogs.
		ctx = this;
		
		// Transport messages come here until onStop restores the main handler.
		Globales.BT.msgHandler = bluetoothMsgHandler; //so this activity handles messages from transport

		currentMACtextView = (TextView) findViewById(R.id.bt_config_textView1);
		toggleButton = (ToggleButton) findViewById(R.id.bt_config_toggleButton);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//USER EVENTS HISTORY
				Globales.userEventsHistory = Globales.userEventsHistory+"ca";
				toggleBluetooth();
			}
		});

		//boton scan devices
		scanButton = (Button) findViewById(R.id.bt_config_scan_button);				
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//USER EVENTS HISTORY
				Globales.userEventsHistory = Globales.userEventsHistory+"cb";
				// Starting a scan cancels the pending turn-on prompt.
				stopBluetoothTimer();
				Globales.BT.scanDevices(ctx);
			}
		});

		//llena datos al dropdown list si hay items en la lista
		if (! Globales.BT.deviceListAdapter.isEmpty()){
			// The dropdown is wired only when the adapter list already holds devices; the picked
			// position goes into selectedDeviceIndex, which the add button reads.
			Globales.BT.deviceListDropdown = (Spinner) findViewById(R.id.bt_config_spinner1);
			Globales.BT.deviceListDropdown.setAdapter(Globales.BT.deviceListAdapter);
			Globales.BT.deviceListDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					//USER EVENTS HISTORY
					Globales.userEventsHistory = Globales.userEventsHistory+"cc";
					Globales.BT.selectedDeviceIndex = arg2;					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				} 
			});
		}

		//button add to contacts
		addToContactsButton = (Button) findViewById(R.id.bt_config_add_contact_button);
		addToContactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nothing happens until a device is picked; the editor opens with that scan entry,
				// merged with any saved contact that has the same MAC.
				if (Globales.BT.selectedDeviceIndex >= 0){
					//USER EVENTS HISTORY
					Globales.userEventsHistory = Globales.userEventsHistory+"cd";
					getSelectedDeviceInContactList();
					Contactos.editContact(ctx, 2, Globales.BT.selectedDeviceIndex, Contactos.currentEditedContact);
				}
			}
		});

		//button make visible
		visibleButton = (Button) findViewById(R.id.bt_config_visible_button);
		visibleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View layout) {
				//USER EVENTS HISTORY
				Globales.userEventsHistory = Globales.userEventsHistory+"ce";
				// The countdown is started in onActivityResult, once the request returns.
				Globales.BT.makeVisible(ctx, VISIBLE_SECONDS);
				//timer mirado en onActivityResult
			}
		});

		//inicializa dialog, botones, etc.
		checkStateTransport();
		// Widgets start in the state that matches Globales.bluetoothState, and the turn-on prompt
		// is armed.
		startBluetoothTimer();
	}		

	@Override
	protected void onPause() {
		//bluetooth config activity closed
		stopBluetoothTimer();
		// The prompt is cancelled whenever the screen pauses; it is armed again only by onCreate,
		// or by a call to startBluetoothTimer from elsewhere.
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		//handle messags back to main activity
		Globales.BT.msgHandler = MainActivity.mainMsgHandler; 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		//discoverable request
		case Globales.MSG_MAKE_BLUETOOTH_VISIBLE:
			// Any result other than a cancel starts the countdown, with a tick every 990 ms.
			if (resultCode != Activity.RESULT_CANCELED)
				startVisibleTimer(990);
			break;

			//local contact selector
		case Globales.MSG_PICK_CONTACT_FROM_PHONE:
			// Reads the picked phone contact's ID, display name and photo URI, then writes the
			// name and photo into the contact being edited and its name field.
			if (resultCode == RESULT_OK) {
				String phoneContactName = "";
				Uri phoneContactPhotoUri = null;
				Uri uriContact = data.getData();
				Cursor c = managedQuery(uriContact, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if (hasPhone.equalsIgnoreCase("1")){	
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
						phones.moveToFirst();
						phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phones.close();
					}
					phoneContactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));		
					// The photo URI is the contact URI (Contacts content URI plus the ID) with the
					// photo directory appended.
					Uri contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
					phoneContactPhotoUri = Uri.withAppendedPath(contentUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				}	
				//set contact info into the boxes
				Contactos.currentEditedContact.name = phoneContactName; 
				Contactos.currentEditedContact.strPhotoUri = phoneContactPhotoUri.toString();
				Contactos.currentEditedContactEditText.setText(phoneContactName);
			}
			break;
		}    	
	}
	
	/**
	 * A state of -1 disables everything and shows placeholders for name and MAC. A state of 0 or 1
	 * enables the widgets, shows the local name and MAC, and lists known devices. Any other value
	 * leaves the widgets unchanged.
	 */
	private static void checkStateTransport() {
		if (Globales.bluetoothState == -1) {
			toggleButton.setChecked(false);
			currentMACtextView.setText("NAME: ?\nMAC: ?:?:?:?:?:?"); //clear mac
			scanButton.setEnabled(false);
			addToContactsButton.setEnabled(false);
			visibleButton.setEnabled(false);
		}
		if ((Globales.bluetoothState == 1) ||
				(Globales.bluetoothState == 0)) {
			toggleButton.setChecked(true);
			currentMACtextView.setText("NAME: "+Globales.localBluetoothName+"\nMAC: "+Globales.localBluetoothMAC);
			scanButton.setEnabled(true);
			addToContactsButton.setEnabled(true);
			visibleButton.setEnabled(true);
			Globales.BT.showKnownDevices();
		}
	}

	/**
	 * Copies the adapter's current name and address into the globals, as the state-on branch of
	 * the handler does.
	 */
	public static void getLocalNameAndMACAddress(){
		Globales.localBluetoothName = Globales.BT.mAdapter.getName();
		Globales.localBluetoothMAC = Globales.BT.mAdapter.getAddress();
	}

	/**
	 * Sets Contactos.currentEditedContact from the selected scan entry when the index is within
	 * the scan list. Otherwise, or when no saved contact has the same MAC, it sets a new empty
	 * Contact.
	 */
	private void getSelectedDeviceInContactList() {
		Contactos.Contact tempContactInfo; 
		if ((Globales.BT.selectedDeviceIndex >= 0) && (Contactos.bluetoothScanList.size() > 0) && (Globales.BT.selectedDeviceIndex < Contactos.bluetoothScanList.size())){
			tempContactInfo = Contactos.bluetoothScanList.get(Globales.BT.selectedDeviceIndex);
			//first must search for this device in the contact list
			Boolean deviceMACfound = false;
			int indexFound = 0;
			// Linear search over saved contacts; indexFound stops at the first equal MAC.
			while ((! deviceMACfound) && (indexFound < Globales.contactsArrayList.size())) {
				deviceMACfound = (Globales.contactsArrayList.get(indexFound).macBluetooth.equals(tempContactInfo.macBluetooth));
				if (! deviceMACfound) {
					indexFound++;
				}
			}
			// With index 1 selected and its MAC matching saved contact 3, scan entry 1 takes
			// contact 3's name and photo URI and is written back to the scan list.
			if (deviceMACfound){ //to save other device data saved besides MAC address & name
				tempContactInfo.name = Globales.contactsArrayList.get(indexFound).name;
				tempContactInfo.strPhotoUri = Globales.contactsArrayList.get(indexFound).strPhotoUri;
				//finally the scanlist has this data updated
				Contactos.bluetoothScanList.set(Globales.BT.selectedDeviceIndex, tempContactInfo);
			}
			else
				tempContactInfo = new Contactos.Contact();
		}
		else //if index ==-1 or scan list empty, then create a dummy contact
			tempContactInfo = new Contactos.Contact();
		
		Contactos.currentEditedContact = tempContactInfo;
	}

	/**
	 * Chooses the direction from the stored state, not from the adapter. From -1 it asks to turn
	 * on and records 0 only if that call returns true; from any other state it turns off and
	 * records -1 at once. The handler sets the state again when the adapter reports its change.
	 */
	static void toggleBluetooth() {
		if (Globales.bluetoothState == -1){
			if (Globales.BT.turnOnBluetooth()){
				//USER EVENTS HISTORY
				Globales.userEventsHistory = Globales.userEventsHistory+"cf";
				Globales.bluetoothState = 0;
			}
		}
		else {
			//USER EVENTS HISTORY
			Globales.userEventsHistory = Globales.userEventsHistory+"cg";
			Globales.BT.turnOffBluetooth();
			Globales.bluetoothState = -1;
		}
	}

	/**
	 * Resets the count and schedules a tick every timeout milliseconds, after a first wait of the
	 * same length. TimerTask runs off the UI thread, so it only sends a message and the handler
	 * changes the button.
	 */
	private static void startVisibleTimer(int timeout){
		currentSeconds = VISIBLE_SECONDS;
		visibleButton.setEnabled(false);
		visibleTimer = new Timer();
		visibleTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				LibApp.sendDataToUI(bluetoothMsgHandler, Globales.MSG_BLUETOOTH_VISIBLE_COUNTDOWN, -1, -1, -1);
			}
		}, timeout, timeout);
	}

	/**
	 * Works when no timer is running: cancelling is skipped, but the button is still enabled and
	 * given its normal label.
	 */
	private static void stopVisibleTimer(){
		if (visibleTimer != null){
			visibleTimer.cancel();
			visibleTimer.purge();
			visibleTimer = null;
		}
		//update visible button text
		visibleButton.setEnabled(true);
		visibleButton.setText(ctx.getResources().getString(R.string.bt_make_visible));
	}
	
	/**
	 * Arms the prompt unless one is pending. When USER_TURN_ON_TRANSPORT_TIMEOUT elapses, the
	 * runnable clears bluetoothTimer so a later call can arm another. If Bluetooth is still off,
	 * it asks whether to turn it on: Yes calls toggleBluetooth, and No only closes the dialog.
	 */
	public static void startBluetoothTimer() {
		if (bluetoothTimer == null) {
			bluetoothTimer = new TimerClass();
			bluetoothTimer.startTimer(Globales.USER_TURN_ON_TRANSPORT_TIMEOUT, 
					new Runnable() {
						public void run() {
							bluetoothTimer = null;
							// The prompt appears only when bluetoothState is -1.
							if (Globales.bluetoothState == -1) {
								new AlertDialog.Builder(ctx)
								.setTitle("")
								.setMessage(ctx.getResources().getString(R.string.bt_turn_on_q))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(ctx.getResources().getString(R.string.dialog_yes), 
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										//USER EVENTS HISTORY
										Globales.userEventsHistory = Globales.userEventsHistory+"ch";
										toggleBluetooth();
									}
								})
								.setNegativeButton(ctx.getResources().getString(R.string.dialog_no), 
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
							}
						}
					}
					); 
		}
	}
	
	/**
	 * Cancels the pending prompt and clears the field so that startBluetoothTimer can arm a new
	 * one.
	 */
	public static void stopBluetoothTimer() {
		if (bluetoothTimer != null) {
			bluetoothTimer.stopTimer();
			bluetoothTimer = null;
		}
	}
}
