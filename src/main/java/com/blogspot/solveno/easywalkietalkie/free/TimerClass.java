/*
 * Runs a callback once after a delay through a Handler created on the calling thread, which
 * therefore needs a Looper; stopTimer cancels the callback if it has not run yet.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.os.Handler;

public class TimerClass {

	private Handler handler;
	private Runnable onTimeOut;
	
	public void startTimer(long delay, Runnable callback) {
		onTimeOut = callback;		
		handler = new Handler();
		handler.postDelayed( callback, delay);
	}	
	
	public void stopTimer() {
		if ( handler != null ) { handler.removeCallbacks(onTimeOut); handler = null; }
	}
	
}
