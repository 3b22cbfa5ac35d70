/*
 * Vibrates once for a given time, or repeats a 500 ms vibration every second on a java.util.Timer
 * thread, starting after 1 ms, until stopVibrationLoop cancels it. Only the latest loop's Timer is
 * kept.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class Vibrations {

	private static Timer timer;

	public static void vibrate(Context ctx, long miliseg) {
		
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(miliseg);
		
	}

	public static void startVirationLoop(final Context ctx) {
		
		timer = new Timer();
		timer.scheduleAtFixedRate( new TimerTask() {

			public void run() {
				Vibrations.vibrate(ctx, 500);				
			}
			
		}, 1, 1000);
		
	}
	
	public static void stopVibrationLoop ( ) {
	
		if ( timer != null ) { timer.cancel(); timer.purge(); timer = null; } 
		
	}
}
