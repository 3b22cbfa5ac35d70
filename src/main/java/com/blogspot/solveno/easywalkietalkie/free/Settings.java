/*
 * Copies the app's settings between the static fields of Globales and the default
 * SharedPreferences of the Context kept in ctx. LoadDefaults reads every key into Globales, and
 * uses each field's current value as the fallback for a missing key. SaveDefaults and
 * CreateIfNotExistsDefaultsPreferences write Globales back under the same keys. Numeric settings
 * are stored as text and read back through Integers.parseInt. A Settings object must be
 * constructed before any static method runs, because every one of them reads ctx.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

public class Settings {

	/**
	 * Shared by all the static methods and set only by the constructor, so it is null until the
	 * first Settings object is created.
	 */
	static Context ctx;
	
	public Settings(Context ctxt) { ctx = ctxt; }
	
	/**
	 * Reads from the default preferences of ctx, and defaulValue comes back when the key is
	 * absent. The Boolean argument is unboxed for getBoolean, so a null default throws
	 * NullPointerException.
	 */
	public static Boolean GetBooleanPreference(String key, Boolean defaulValue ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );	
		boolean retvalue=prefs.getBoolean(key, defaulValue);   	
		return retvalue;
	}
	
	public static String GetStringPreference(String key,  String defaulValue ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );	
		String retvalue=prefs.getString(key, defaulValue);   	
		return retvalue;
	}
	
	/**
	 * Each call opens its own editor, and commit writes synchronously, so a run of saves costs one
	 * write per key and each value is stored before the method returns.
	 */
	public static void SaveStringPreference(String key, String value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void SaveBooleanPreference(String key, Boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Writes the current Globales value of every setting, plus Globales.ContactsSerial as it
	 * stands, under the same keys LoadDefaults reads. Any value already stored is overwritten.
	 */
	public static void CreateIfNotExistsDefaultsPreferences() {
    	Environment.getExternalStorageDirectory().getAbsolutePath();    	 
        
        // A number is stored as its decimal text, for example index 3 becomes "3", to match the
        // string reads in LoadDefaults.
        SaveStringPreference( "last_contact_index", "" + Globales.lastContactIndexArrayList  );
        
        SaveBooleanPreference("pref_screen_always_active", Globales.screenAlwaysActive);
        SaveBooleanPreference("pref_talk_screen_activate", Globales.screenActivateWhenIcommingCall);
        SaveBooleanPreference("pref_use_volume_buttons", Globales.useVolumeButtonsToTalk); 
        
        SaveStringPreference("pref_talk_mode", "" + Globales.talkMode);
        SaveBooleanPreference("pref_talk_notify_with_sound", Globales.notifyIncommingCallWithSound);
        SaveStringPreference("pref_talk_notify_sound", Globales.incommingCallSoundUri);
        SaveBooleanPreference("pref_talk_notify_with_vibration", Globales.notifyIncommingCallWithVibration);
        
        
        SaveBooleanPreference("pref_chat_send_with_enter_key", Globales.sendTextWithEnterKey);
        SaveBooleanPreference("pref_chat_notify_with_sound", Globales.notifyIncommingChatWithSound);
        SaveStringPreference("pref_chat_notify_sound", Globales.incommingChatSoundUri);
        SaveBooleanPreference("pref_chat_notify_with_vibration", Globales.notifyIncommingChatWithVibration);
        SaveStringPreference("pref_chat_text_size", "" + Globales.chatTextSize );
        SaveStringPreference("pref_chat_time_size", "" + Globales.chatTimeSize );        
        
        SaveBooleanPreference("pref_prompt_for_help", Globales.promptForHelp);
        
        SaveStringPreference("contacts", Globales.ContactsSerial);
        
	}
	
	/**
	 * Each fallback is the field's present value, so a key that was never saved leaves its
	 * Globales field unchanged. For example, with no pref_talk_mode stored, talkMode keeps what
	 * Globales already held and is then forced to 1 if it lies outside 1..2.
	 */
	public static void LoadDefaults () {

        Globales.lastContactIndexArrayList = Integers.parseInt(GetStringPreference("last_contact_index", "" + Globales.lastContactIndexArrayList  )); 
        
        Globales.screenAlwaysActive = GetBooleanPreference( "pref_screen_always_active", Globales.screenAlwaysActive);
        Globales.screenActivateWhenIcommingCall = GetBooleanPreference( "pref_talk_screen_activate", Globales.screenActivateWhenIcommingCall);
        Globales.useVolumeButtonsToTalk = GetBooleanPreference( "pref_use_volume_buttons", Globales.useVolumeButtonsToTalk );
        
        
        Globales.talkMode = Integers.parseInt(GetStringPreference( "pref_talk_mode", "" + Globales.talkMode ));
        // Only modes 1 and 2 are valid; anything else falls back to 1
        if ( (Globales.talkMode < 1) || (Globales.talkMode > 2) ) {
        	Globales.talkMode = 1;
        }
        Globales.notifyIncommingCallWithSound = GetBooleanPreference( "pref_talk_notify_with_sound", Globales.notifyIncommingCallWithSound);
        Globales.incommingCallSoundUri = GetStringPreference( "pref_talk_notify_sound", Globales.incommingCallSoundUri );
        
        Globales.notifyIncommingCallWithVibration = GetBooleanPreference( "pref_talk_notify_with_vibration", Globales.notifyIncommingCallWithVibration );        
        
        Globales.sendTextWithEnterKey = GetBooleanPreference("pref_chat_send_with_enter_key", Globales.sendTextWithEnterKey);
        Globales.notifyIncommingChatWithSound = GetBooleanPreference("pref_chat_notify_with_sound", Globales.notifyIncommingChatWithSound);
        Globales.incommingChatSoundUri = GetStringPreference("pref_chat_notify_sound", Globales.incommingChatSoundUri);
        Globales.notifyIncommingChatWithVibration = GetBooleanPreference("pref_chat_notify_with_vibration", Globales.notifyIncommingChatWithVibration);
        Globales.chatTextSize = Integers.parseInt(GetStringPreference("pref_chat_text_size", "" + Globales.chatTextSize) );
        Globales.chatTimeSize = Integers.parseInt(GetStringPreference("pref_chat_time_size", "" + Globales.chatTimeSize) );

        Globales.promptForHelp = GetBooleanPreference("pref_prompt_for_help", Globales.promptForHelp);

        // Unlike the other keys, contacts falls back to the empty string instead of the current
        // field. ContactsSerial is set before Contactos.UnserializeContacts runs.
        Globales.ContactsSerial = GetStringPreference("contacts", "");
        Contactos.UnserializeContacts();
    	
	}

	/**
	 * With saveContacts false, only the plain settings are written and the stored contacts are
	 * left alone; SettingsActivity uses this form.
	 */
	public static void SaveDefaults ( Boolean saveContacts ) {
		SaveStringPreference("last_contact_index", "" + Globales.lastContactIndexArrayList);		
		SaveBooleanPreference("pref_screen_always_active", Globales.screenAlwaysActive);
		SaveBooleanPreference("pref_talk_screen_activate", Globales.screenActivateWhenIcommingCall);
		SaveBooleanPreference("pref_use_volume_buttons", Globales.useVolumeButtonsToTalk); 		
		
		SaveStringPreference("pref_talk_mode", "" + Globales.talkMode);
	    SaveBooleanPreference("pref_talk_notify_with_sound", Globales.notifyIncommingCallWithSound);
	    SaveStringPreference("pref_talk_notify_sound", Globales.incommingCallSoundUri);
	    SaveBooleanPreference("pref_talk_notify_with_vibration", Globales.notifyIncommingCallWithVibration);		
	    
	    SaveBooleanPreference("pref_chat_send_with_enter_key", Globales.sendTextWithEnterKey);
	    SaveBooleanPreference("pref_chat_notify_with_sound", Globales.notifyIncommingChatWithSound);
	    SaveStringPreference("pref_chat_notify_sound", Globales.incommingChatSoundUri);
	    SaveBooleanPreference("pref_chat_notify_with_vibration", Globales.notifyIncommingChatWithVibration);
	    SaveStringPreference("pref_chat_text_size", "" + Globales.chatTextSize );
        SaveStringPreference("pref_chat_time_size", "" + Globales.chatTimeSize );
	    
	    SaveBooleanPreference("pref_prompt_for_help", Globales.promptForHelp);
		// In this class the contacts key is written only here and in
		// CreateIfNotExistsDefaultsPreferences. Here Contactos.SerializeContacts is called first,
		// then Globales.ContactsSerial is stored.
		if (saveContacts) { 
		 	Contactos.SerializeContacts(); 
		 	SaveStringPreference("contacts", Globales.ContactsSerial);
		}

	}
	
	/**
	 * Only "last_contact_index" is recognised; any other name does nothing, and a null name throws
	 * NullPointerException.
	 */
	public static void SaveDefault ( String what ) {
		if ( what.equals("last_contact_index") ) {
			SaveStringPreference("last_contact_index", "" + Globales.lastContactIndexArrayList);
		}
	}

}
