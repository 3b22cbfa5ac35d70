/*
 * Shows the preference screen from R.xml.settings and keeps Globales in step with it while the
 * screen is visible. Each change the user makes arrives in onSharedPreferenceChanged and is copied
 * into the matching Globales field. When the activity stops, the keep-screen-on flag is applied,
 * the settings are saved again without the contacts, and the chat list is redrawn.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	Context ctx;

	@Override
	protected void onCreate(Bundle savedInstance) {
	  super.onCreate(savedInstance);

	  ctx = this;

	  addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Registered here and removed in onStop, so changes reach Globales only while the listener
	    // is attached.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();

	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    // FLAG_KEEP_SCREEN_ON acts on this activity's window only and follows the current
	    // screenAlwaysActive value.
	    if ( Globales.screenAlwaysActive ) { getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
		else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
	    Settings.SaveDefaults(false);
	    // Redraws the chat conversation so that a changed text or time size shows. The adapter in
	    // Globales must already exist when the activity stops.
	    Globales.chatConversationArrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	  	if ( key.equals("pref_screen_always_active") ) {
		  	Globales.screenAlwaysActive = sharedPreferences.getBoolean(key,true );
	  	}
	  	if ( key.equals("pref_talk_screen_activate") ) {
		  	Globales.screenActivateWhenIcommingCall = sharedPreferences.getBoolean(key,true );
	  	}
	  	if ( key.equals("pref_use_volume_buttons") ) {
		  	Globales.useVolumeButtonsToTalk = sharedPreferences.getBoolean(key,false );
	  	}
	  	if ( key.equals("pref_talk_mode") ) {
		  	Globales.talkMode = Integers.parseInt(sharedPreferences.getString(key, "1"));
	  	}
		if ( key.equals("pref_talk_notify_with_sound") ) {
		  	Globales.notifyIncommingCallWithSound = sharedPreferences.getBoolean(key, true );
		}
		if ( key.equals("pref_talk_notify_sound") ) {
		  	Globales.incommingCallSoundUri = sharedPreferences.getString(key, "");
		}
		if ( key.equals("pref_talk_notify_with_vibration") ) {
		  	Globales.notifyIncommingCallWithVibration = sharedPreferences.getBoolean(key, false );
		}	 	  	
		if ( key.equals("pref_chat_send_with_enter_key") ) {
			Globales.sendTextWithEnterKey = sharedPreferences.getBoolean(key, false );
		}
		if ( key.equals("pref_chat_notify_with_sound") )  {
		  	Globales.notifyIncommingChatWithSound = sharedPreferences.getBoolean(key, true );
		}
		if ( key.equals("pref_chat_notify_sound") ) {
		  	Globales.incommingChatSoundUri = sharedPreferences.getString(key, "");
		}
		if ( key.equals("pref_chat_notify_with_vibration") ) {
		  	Globales.notifyIncommingChatWithVibration = sharedPreferences.getBoolean(key, false );
		}		
		if (key.equals("pref_chat_text_size") ) {
			Globales.chatTextSize = Integers.parseInt(sharedPreferences.getString(key, "0"));
		}
		if (key.equals("pref_chat_time_size") ) {
			Globales.chatTimeSize = Integers.parseInt(sharedPreferences.getString(key, "0"));
		}
		if ( key.equals("pref_prompt_for_help") ) {
		  	Globales.promptForHelp = sharedPreferences.getBoolean(key, true );		  		  
		}
		
	}
	
}
