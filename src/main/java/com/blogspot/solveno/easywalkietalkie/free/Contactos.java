/*
 * Keeps the saved contact list and the current Wi-Fi and Bluetooth scan results as Contact
 * records, and moves entries between them through a rename dialog. Scans fill wifiScanList or
 * bluetoothScanList. editContact opens a dialog whose OK button either replaces a saved contact
 * with the same MAC address (UpdateContact) or appends it (AddToContacts), which keeps at most 100
 * entries sorted by name. Add, update and remove all end with Settings.SaveDefaults and a
 * MSG_NOTIFY_CONTACT_LIST_CHANGED message to MainActivity. SerializeContacts and
 * UnserializeContacts convert Globales.contactsArrayList to and from the tab- and
 * newline-separated string in Globales.ContactsSerial.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Contactos {
	/**
	 * One peer record, where an empty string marks a missing field; the six-argument constructor
	 * stores whatever it is given, including null.
	 */
	public static class Contact {
		public String name = "";
		public String strPhotoUri = "";
		public String ipWifi = "";
		public String macWifi = "";
		public String nameBluetooth = "";
		public String macBluetooth = "";	
		
		public Contact()
		{
			name = "";
			strPhotoUri = "";
			ipWifi = "";
			macWifi = "";			
			nameBluetooth = "";
			macBluetooth = "";
		}
		
		public Contact(String name, String strPhotoUri, String ipWifi, String macWifi, String nameBluetooth, String macBluetooth)
		{
			this.name 			= name;
			this.strPhotoUri 	= strPhotoUri;
			this.ipWifi			= ipWifi;
			this.macWifi		= macWifi;			
			this.nameBluetooth	= nameBluetooth;
			this.macBluetooth	= macBluetooth;
		}
		
		 /**
		  * Multi-line debug text; strPhotoUri is left out.
		  */
		 public String toString() {
			 String s = "name=" + name + "\n" + "ipwifi=" + ipWifi + "\nmacWifi=" + macWifi+"\n"+"nameBT="+nameBluetooth+"\n"+"macBt="+macBluetooth;
			 return s;
		 }
	}
	
	/**
	 * Copies the fields one by one; Java strings are immutable, so the copy can be changed without
	 * touching the original.
	 */
	public static Contact copyContact(Contact ori) {
		Contact dest = new Contact();

		dest.name 		= ori.name;
		dest.strPhotoUri= ori.strPhotoUri;		
		dest.ipWifi 	= ori.ipWifi;
		dest.macWifi 	= ori.macWifi;		
		dest.nameBluetooth = ori.nameBluetooth;
		dest.macBluetooth  = ori.macBluetooth;		
		return dest;
	}
	
	/**
	 * Compares all six fields, and returns false when either contact or its name is null; the
	 * other five fields are dereferenced without checks, so they must be non-null.
	 */
	public static Boolean equalsContacts(Contact contact1, Contact contact2) {
		Boolean areEquals = false;
		if(contact1 != null 
				&& contact1.name!=null
				&& contact2!=null
				&& contact2.name!=null)
		{
			areEquals = contact1.name.equals(contact2.name) && contact1.strPhotoUri.equals(contact2.strPhotoUri)
					&&	contact1.ipWifi.equals(contact2.ipWifi) && contact1.macWifi.equals(contact2.macWifi)
					&&	contact1.nameBluetooth.equals(contact2.nameBluetooth) && contact1.macBluetooth.equals(contact2.macBluetooth);
		}
		return areEquals;
	}
	
	// 0 = unknown, 1 = wifi, 2 = bluetooth
	public static byte getTransportType(Contact contact)
	{
		// When both ipWifi and macBluetooth are set, the Bluetooth check runs last and wins: an IP
		// plus a Bluetooth MAC gives 2. A null contact gives 0.
		byte transport = 0;
		if(contact != null)
		{
			if(contact.ipWifi.length() > 0 )
				transport = 1;
			if(contact.macBluetooth.length() > 0)
				transport = 2;
		}
		return transport;
	}
	
	/**
	 * Static dialog state shared with the button listeners below; only one edit dialog is tracked
	 * at a time.
	 */
	private static Dialog editContactDialog = null;
	public static EditText currentEditedContactEditText;
	/**
	 * The object that OK renames and stores.
	 */
	public static Contact currentEditedContact = null;
	/**
	 * Name suggested in the dialog's text field.
	 */
	private static String nombre = "";
	
	 /**
	  * fromWhichList 0 edits the given contact; 1 and 2 ignore contactToEdit and take entry
	  * selectedIndex from the Wi-Fi or Bluetooth scan list. An index past the end returns without
	  * showing anything.
	  */
	 public static void editContact(final Context ctx, final int fromWhichList, int selectedIndex, Contact contactToEdit) {
		 final Contactos.Contact tempValues;
		 Globales.userEventsHistory += "fa";

		Boolean found = false;
		//case 0: Add Contact case 1: Edit wifiListItem case 2: Edit btScanListItem
		if(fromWhichList == 0) {
			// A contact passed in directly counts as already saved, so OK goes through
			// UpdateContact.
			found = true;
			nombre = contactToEdit.name;
		}
		
		if(fromWhichList==1 || fromWhichList == 2){
			if(fromWhichList == 1) {
				if(selectedIndex >= wifiScanList.size())
					return;
				tempValues = wifiScanList.get(selectedIndex);
			}else{
				if(selectedIndex >= bluetoothScanList.size())
					return;
				tempValues = bluetoothScanList.get(selectedIndex);				
			}
			contactToEdit = tempValues;
			nombre 	 = contactToEdit.name;
			// Scan entries have no name, so the suggestion is the IP for Wi-Fi and the device name
			// for Bluetooth, whose ipWifi is empty anyway.
			if(contactToEdit.name.length() == 0){
				nombre = contactToEdit.ipWifi;//Si el fue creado de escaneo no tiene nombre, asi que si el nombre es vacio tomo el ip para que lo sugiera
				if(fromWhichList == 2)
					nombre = contactToEdit.nameBluetooth;
			}			
		}
		
		// For scan entries this is the very object held in the scan list; no copy is made, so OK
		// renames and stores it.
		currentEditedContact = contactToEdit;
		if(fromWhichList == 1 || fromWhichList == 2)
		{
			// A scanned peer counts as existing when a saved contact has the same Wi-Fi MAC (list
			// 1) or the same Bluetooth MAC (list 2).
			for (int i = 0; i < Globales.contactsArrayList.size(); i++) {
				Contactos.Contact item = Globales.contactsArrayList.get(i);
				if(fromWhichList == 1 && item.macWifi.equals(contactToEdit.macWifi))
					found = true;
				if(fromWhichList == 2 && item.macBluetooth.equals(contactToEdit.macBluetooth))
					found = true;
			}
		}		
		// Final copy so the OK listener can capture it.
		final Boolean isExisting = found;

		editContactDialog = new Dialog(ctx);
		editContactDialog.setContentView(R.layout.contact_edit_item);
		
		Button phoneContactsButton = (Button) editContactDialog.findViewById(R.id.phone_contacts_button);
		
		// set values for custom dialog components - text, image and button
		Button dialogOkButton 		= (Button) editContactDialog.findViewById(R.id.contact_edit_item_ok_button);		
		Button dialogCancelButton 	= (Button) editContactDialog.findViewById(R.id.contact_edit_item_cancel_button);		
		currentEditedContactEditText= (EditText) editContactDialog.findViewById(R.id.contact_edit_item_editText1);
		currentEditedContactEditText.setText(nombre);		
		
		// if button is clicked, close the custom dialog
		dialogOkButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				
				Globales.userEventsHistory += "fb";
				// An empty name is ignored and the dialog stays open.
				if(currentEditedContactEditText.getText().toString().length() > 0)
				{
					editContactDialog.dismiss();
					currentEditedContact.name = currentEditedContactEditText.getText().toString();
					if(isExisting){
						Globales.userEventsHistory += "fc";
						UpdateContact(currentEditedContact);
					}else{
						Globales.userEventsHistory += "fd";
						AddToContacts(currentEditedContact);
					}
					// Edits from a scan list close the activity that hosted it, so ctx must be an
					// Activity.
					if(fromWhichList == 1 || fromWhichList == 2)
						((Activity) ctx).finish();
				}
			}			
		});
		
		// if button is clicked, close the custom dialog
		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Globales.userEventsHistory += "fe";
				editContactDialog.dismiss();
			}
		});
		
		phoneContactsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Globales.userEventsHistory += "ff";
				// The picked phone contact comes back to ctx's activity under request code
				// Globales.MSG_PICK_CONTACT_FROM_PHONE.
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				((Activity) ctx).startActivityForResult(intent, Globales.MSG_PICK_CONTACT_FROM_PHONE );
			}
		});
		
		// The Wi-Fi title is set second, so it wins when both addresses exist; with neither set,
		// the default title stays.
		if(contactToEdit.macBluetooth.length() > 0)
			editContactDialog.setTitle(ctx.getResources().getString(R.string.cont_bt));
		if(contactToEdit.ipWifi.length() > 0)
			editContactDialog.setTitle(ctx.getResources().getString(R.string.cont_wf));
		editContactDialog.show();
	}
	
	/**
	 * Unnamed entries from a Wi-Fi scan, addressed by editContact's selectedIndex.
	 */
	static public ArrayList<Contact> wifiScanList = new ArrayList<Contactos.Contact>();	
	public static void clearWifiScanList(){
		wifiScanList.clear();
	}
	
	public static void addToWifiScanList(String ip, String mac){
		Contactos.Contact newContact = new Contactos.Contact();
		newContact.name  = "";
		newContact.strPhotoUri = "";
		newContact.ipWifi = ip;
		newContact.macWifi = mac;
		wifiScanList.add(newContact);
	}
	
	public static Boolean existWiFiMacAddressInScanList(String mac)
	{
		Boolean found = false;
		int i = 0;
		// Stops at the first exact Wi-Fi MAC match.
		while(!found && i < wifiScanList.size())
		{
			found = wifiScanList.get(i).macWifi.equals(mac);
			if(!found) i++;
		}
		return found;
	}
	
	/**
	 * Unnamed entries from a Bluetooth scan, addressed by editContact's selectedIndex.
	 */
	public static ArrayList<Contact> bluetoothScanList = new ArrayList<Contactos.Contact>();	
	public static void clearBluetoothScanList(){
		bluetoothScanList.clear();
	}
	
	public static void addToBluetoothScanList(String name, String mac){
		Contactos.Contact newContact = new Contactos.Contact();
		newContact.name  = "";
		newContact.strPhotoUri = "";
		newContact.nameBluetooth = name;
		newContact.macBluetooth = mac;
		bluetoothScanList.add(newContact);
	}

	/**
	 * Writes one line per contact with six escaped, tab-separated fields; this field order must
	 * match the indexes read in UnserializeContacts.
	 */
	public static void SerializeContacts() {
		String s = "";
		for (Contactos.Contact h : Globales.contactsArrayList) {
						s += Lib.escape(h.name) 			+ "\t" +
							 Lib.escape(h.ipWifi) 			+ "\t" +
							 Lib.escape(h.macWifi) 			+ "\t" +
							 Lib.escape(h.nameBluetooth) 	+ "\t" +
					 		 Lib.escape(h.macBluetooth) 	+ "\t" +
							 Lib.escape(h.strPhotoUri) + "\n";
		}
		Globales.ContactsSerial = s;
	}

	public static void UnserializeContacts() {
		if(Globales.contactsArrayList == null)
			Globales.contactsArrayList = new ArrayList<Contactos.Contact>();
		Globales.contactsArrayList.clear();
		// The -1 limit keeps empty fields. The trailing newline leaves a last piece of "" with one
		// field, which fails the length check and is skipped. Any line without exactly six fields
		// is dropped.
		String[] partes = Globales.ContactsSerial.split("\n", -1);
		for (int i = 0; i < partes.length; i++) {
			String[] item = partes[i].split("\t", -1);
			if (item.length == 6) {
				String name = item[0];
				String ipWifi = item[1];
				String macWifi = item[2];
				String nameBluetooth = item[3];
				String macBluetooth = item[4];
				String strPhotoUri = item[5];
				Contactos.Contact hItem = new Contactos.Contact();
				hItem.name = Lib.unescape(name);
				hItem.ipWifi = Lib.unescape(ipWifi);
				hItem.macWifi = Lib.unescape(macWifi);
				hItem.nameBluetooth = Lib.unescape(nameBluetooth);
				hItem.macBluetooth = Lib.unescape(macBluetooth);
				hItem.strPhotoUri = Lib.unescape(strPhotoUri);
				Globales.contactsArrayList.add(hItem);
			}
		}
	}

	/**
	 * Matches on a non-empty Wi-Fi or Bluetooth MAC. The loop does not stop, so the last match
	 * wins; it returns -1 when nothing matches.
	 */
	public static int getContactIndex(Contactos.Contact contact) {
		Boolean balFound = false;
		int ifound = -1;
		for (int i = 0; i < Globales.contactsArrayList.size(); i++) {
			Contactos.Contact item = Globales.contactsArrayList.get(i);
			if (item.macWifi.length() > 0 && item.macWifi.equals(contact.macWifi)) {
				balFound = true;
				ifound = i;
			}
			if(item.macBluetooth.length()>0 && item.macBluetooth.equals(contact.macBluetooth))
			{
				balFound = true;
				ifound = i;
			}
		}
		return ifound;
	}

	/**
	 * The key is the Wi-Fi MAC, or else the Bluetooth MAC. The first saved entry whose Wi-Fi or
	 * Bluetooth MAC equals the key is replaced and the loop ends. With no match, nothing is saved
	 * or announced, and the list is not re-sorted after a rename.
	 */
	public static void UpdateContact(Contactos.Contact contact) {
		String MACAddress = Contactos.getContactMACAddress(contact);
		int i = 0;
		Boolean found = false;
		while(!found && i < Globales.contactsArrayList.size())
		{
			found = Globales.contactsArrayList.get(i).macWifi.equals(MACAddress) || Globales.contactsArrayList.get(i).macBluetooth.equals(MACAddress);
			if(!found) i++;
			else
			{
				Globales.contactsArrayList.set(i, contact);
				Settings.SaveDefaults(true);
				LibApp.sendDataToUI(MainActivity.mainMsgHandler, Globales.MSG_NOTIFY_CONTACT_LIST_CHANGED, -1, -1, 0);
			}
		}
	}

	public static void AddToContacts(Contactos.Contact contact) {
		// At 100 entries, index 0 is removed; since the list is kept sorted, that is the first
		// contact by name.
		if(Globales.contactsArrayList.size() >=100)
		{
			Contactos.RemoveContactItem(0);
		}
		Globales.contactsArrayList.add(contact);
		Contactos.SortContacts();

		int i = 0;
		Boolean found = false;
		while (!found && i < Globales.contactsArrayList.size()) {
			found = Contactos.equalsContacts(contact, Globales.contactsArrayList.get(i));
			if(!found) i++;
		}
		// A contact added to an empty list becomes the selected one.
		if(Globales.contactsArrayList.size()==1){
			Globales.lastContactIndexArrayList = 0;
			MainActivity.showCurrentContact();
		}
		Settings.SaveDefaults(true);
		LibApp.sendDataToUI(MainActivity.mainMsgHandler, Globales.MSG_NOTIFY_CONTACT_LIST_CHANGED, -1, -1, 0);
	}	
	/**
	 * index must be valid. Re-serializes first; an emptied list goes through RemoveAllContacts,
	 * which also clears the string and does the save and notify.
	 */
	public static void RemoveContactItem(int index) {
		Globales.contactsArrayList.remove(index);
		Contactos.SerializeContacts();
		if(Globales.contactsArrayList.size() == 0)
		{
			Contactos.RemoveAllContacts();
		}else
		{	
			Settings.SaveDefaults(true);
			LibApp.sendDataToUI(MainActivity.mainMsgHandler, Globales.MSG_NOTIFY_CONTACT_LIST_CHANGED, -1, -1, 0);
		}
	}
	
	public static void RemoveAllContacts() {
		Globales.ContactsSerial="";
		Globales.contactsArrayList.clear();
		Settings.SaveDefaults(true);
		LibApp.sendDataToUI(MainActivity.mainMsgHandler, Globales.MSG_NOTIFY_CONTACT_LIST_CHANGED, -1, -1, 0);
	}
	
	static void SortContacts() {
		// ContactComparator is a non-static inner class, so an outer instance is needed to create
		// it.
		Contactos h = new Contactos();
		Collections.sort(Globales.contactsArrayList,h.new ContactComparator());
	}
	
	private class ContactComparator implements Comparator<Contactos.Contact> {
	    /**
	     * Orders names without regard to case; null entries or names compare as equal.
	     */
	    public int compare(Contactos.Contact lhs, Contactos.Contact rhs) {
	         if(lhs != null && rhs != null && lhs.name !=null && rhs.name != null)
	             return lhs.name.compareToIgnoreCase(rhs.name);
	         else
	             return 0;
	    }
	 }
	
	/**
	 * Returns the position of the first exact, case-sensitive name match: for [Ana, Bob], "Bob"
	 * gives 1, while "bob" gives -1.
	 */
	public static int getContactItemIndex(String search_name)
	{
		Iterator iter = Globales.contactsArrayList.iterator();
		Boolean found = false;
		int index_found = 0;
		while (iter.hasNext() && !found) {
			Contactos.Contact item = (Contactos.Contact) iter.next();
			found = item.name.equals(search_name);
			if (!found) {
				index_found++;
			}
		}
		if(!found) index_found = -1;
		return index_found;		
	}
	
	//return the wifi mac address, or else the bluetooth mac address
	public static String getContactMACAddress(Contactos.Contact contact)
	{
		// Empty when the contact is null or neither MAC is set.
		String MACAddress = "";
		if(contact != null)
		{
			Boolean found = contact.macWifi.length() > 0;
			if(found) MACAddress = contact.macWifi;
			else if(found = contact.macBluetooth.length() > 0)
				MACAddress = contact.macBluetooth;
		}
		return MACAddress;
	}
	
	/**
	 * data is a String[] of {mac, name} for transport 2 or {ip, mac} for transport 1. An unknown
	 * MAC gives a new, unsaved contact (null for other transports). A known Wi-Fi contact gets its
	 * IP refreshed in place. Every path saves settings but none sends a list-changed message.
	 */
	public static Contactos.Contact getContactFromMACAddress(String MACAddress, int defaultTransport, Object data)
	{
		Contactos.Contact item = null;
		Boolean found = false;			
		int i = 0;
		while(i < Globales.contactsArrayList.size() && !found)
		{			
			item = Globales.contactsArrayList.get(i);
			found = item.macWifi.length() > 0 && item.macWifi.equals(MACAddress);
			if(!found) found = item.macBluetooth.length() > 0 && item.macBluetooth.equals(MACAddress);		
			if(!found) i++;
		}
		if(!found){
			item = null;
			if(defaultTransport == 2){
				String BTarray[] = (String[]) data;				    					
				String macBT = BTarray[0];
				String nameBT = BTarray[1];

				item = new Contactos.Contact (nameBT, "", "", "", nameBT, macBT);				
			}
			if(defaultTransport == 1){
				String WFarray[] = (String[]) data;				    					
				String ipWF  = WFarray[0];
				String macWF = WFarray[1];
				item = new Contactos.Contact (ipWF, "", ipWF, macWF, "", "");
			}
		}
		else
		{
			if(defaultTransport == 1){
				String WFarray[] = (String[]) data;				    					
				String ipWF  = WFarray[0];
				String macWF = WFarray[1];
				if(!item.ipWifi.equals(ipWF)){
					item.ipWifi = ipWF;
					if(Lib.isIpValid(item.name))
						item.name  = ipWF;
					Globales.contactsArrayList.set(i, item);
				}
			}
		}
		Settings.SaveDefaults(true);
		return item;
	}
}
