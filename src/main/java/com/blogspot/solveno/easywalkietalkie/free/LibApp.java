/*
 * App-level helpers that post data to a UI Handler, open email and share choosers, and drive
 * incoming-call and chat alerts. Sound and vibration are chosen by the flags and sound URIs in
 * Globales. Ringing started by startRinger loops until stopRinger is called, while
 * playNotification plays once and vibrates briefly.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

public class LibApp
{

	/**
	 * Wraps the values in a Message from msgHandler and queues it. It is handled on the thread
	 * that owns that Handler, normally the UI thread.
	 */
	public static void sendDataToUI(Handler msgHandler,int whatMessage,int arg1,int arg2,Object data)
	{
		msgHandler.obtainMessage(whatMessage,arg1,arg2,data).sendToTarget();
	}

	/**
	 * The message/rfc822 type narrows the chooser to mail apps. When no activity can handle it, a
	 * short toast is shown instead of throwing.
	 */
	public static void sendEmail(final Context ctx, final String email, final String subject, final String body, final String intentTitle)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		try
		{
			ctx.startActivity(Intent.createChooser(i, intentTitle));
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(ctx, ctx.getResources().getString(R.string.help_error_no_email_client), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any failure while building or starting the chooser is swallowed, so the call never throws.
	 */
	public static void shareApp(final Context ctx)
	{
		try
		{
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.app_name));
			String sAux = "https://play.google.com/store/apps/details?id=com.blogspot.solveno.easywalkietalkie.free\n\n";
			i.putExtra(Intent.EXTRA_TEXT, sAux);
			ctx.startActivity(Intent.createChooser(i, ctx.getResources().getString(R.string.help_menu_share_app)));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * An empty incommingCallSoundUri selects the system default ringtone. The sound plays on the
	 * ring stream with looping on, and vibration runs as a loop, so both continue until
	 * stopRinger.
	 */
	public static void startRinger(Context ctx)
	{
		if (Globales.notifyIncommingCallWithSound)
		{
			Uri rtUri;
			if (Globales.incommingCallSoundUri.length() > 0)
				rtUri = Uri.parse(Globales.incommingCallSoundUri);
			else
				rtUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			Sounds.playSoundFromUri(ctx, rtUri, AudioManager.STREAM_RING, true);
		}
		if (Globales.notifyIncommingCallWithVibration)
		{
			Vibrations.startVirationLoop(ctx);
		}
	}

	/**
	 * Stops both parts whatever the flags say now, so a flag changed after startRinger leaves
	 * nothing running.
	 */
	public static void stopRinger()
	{
		Sounds.stopSound();
		Vibrations.stopVibrationLoop();
	}

	/**
	 * Plays the chat sound once on the notification stream, using the default notification sound
	 * when no URI is set. It vibrates for 500 ms if that flag is on.
	 */
	public static void playNotification(Context ctx)
	{
		if (Globales.notifyIncommingChatWithSound)
		{
			Uri notificationUri;
			if (Globales.incommingChatSoundUri.length() > 0)
				notificationUri = Uri.parse(Globales.incommingChatSoundUri);
			else
				notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			Sounds.playSoundFromUri(ctx, notificationUri, AudioManager.STREAM_NOTIFICATION, false);
		}
		if (Globales.notifyIncommingChatWithVibration)
		{
			Vibrations.vibrate(ctx, 500L);
		}
	}

	static public void shareText(Context ctx, String textToShare, String subjectToShare)
	{
		// share the message through
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subjectToShare);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getResources().getString(R.string.chat_share_through)));
	}

	/**
	 * Turns emoticon tags into brackets, e.g. "<emt>smile</emt>" becomes "[smile]".
	 */
	static public String removeEmoticons(String text)
	{
		text = Strings.str_replace(text, "<emt>", "[");
		text = Strings.str_replace(text, "</emt>", "]");
		return text;
	}

}
