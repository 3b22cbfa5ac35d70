/*
 * Plays a sound URI on a chosen audio stream with MediaPlayer, and plays nothing when that
 * stream's volume is zero. At most one looping sound is held in mMediaPlayer, and stopSound stops
 * and releases it. One-shot sounds release themselves when they finish.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;

public class Sounds {

	/**
	 * The looping player now sounding, or null when there is none.
	 */
	private static MediaPlayer mMediaPlayer = null;

	public static void qqplaySoundFromUri(Context context,Uri soundFile, Boolean loop) {
		
		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
	}

	// Only a looping sound that plays is kept for stopSound; a one-shot sound releases itself when
	// it ends, and a muted one at once.
	public static void playSoundFromUri(Context context,Uri soundUri, int audioStreamType, Boolean loop) {
		// Stopping the old loop first means only one looping player exists, so its reference is
		// not lost when mMediaPlayer is replaced.
		if (loop) stopSound();
		MediaPlayer player = new MediaPlayer();
		if (!loop) player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) { mp.release(); }
		});
		try {
			player.setDataSource(context, soundUri);
			String service = Context.AUDIO_SERVICE;
			AudioManager audioManager = (AudioManager) context.getSystemService(service);
			int volume = audioManager.getStreamVolume(audioStreamType);
			// Stay silent when the stream is muted
			if (volume != 0){
				player.setAudioStreamType(audioStreamType);
				player.setLooping(loop);
				player.prepare();
				player.start();
				if (loop) mMediaPlayer = player;
			} else player.release();
		} catch (IOException e) { System.out.println("OOPS"); } 
	}
	
	public static void stopSound () {
		if ( mMediaPlayer != null ) { mMediaPlayer.stop(); mMediaPlayer.release(); mMediaPlayer = null; }
	}

}
