package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;

public class Sounds {

	private static MediaPlayer mMediaPlayer = null;

	public static void qqplaySoundFromUri(Context context,Uri soundFile, Boolean loop) {
		
		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
	}

	public static void playSoundFromUri(Context context,Uri soundUri, int audioStreamType, Boolean loop) {
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(context, soundUri);
			String service = Context.AUDIO_SERVICE;
			AudioManager audioManager = (AudioManager) context.getSystemService(service);
			int volume = audioManager.getStreamVolume(audioStreamType);
			// Stay silent when the stream is muted
			if (volume != 0){
				mMediaPlayer.setAudioStreamType(audioStreamType);
				mMediaPlayer.setLooping(loop);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IOException e) { System.out.println("OOPS"); } 
	}
	
	public static void stopSound () {
		if ( mMediaPlayer != null ) { mMediaPlayer.stop(); }
	}

}
