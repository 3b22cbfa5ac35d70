/*
 * Shows a layout resource as a transparent dialog with no title that closes on any touch or after
 * delay milliseconds (4000 by default). The dialog and its timer handler are static, so only one
 * toast exists at a time.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;

public class ToastClass {

	static Handler handler;
	static Dialog dialog;
		
	public static void show(Context   ctx, int toastID, int delay) {
		// A toast still showing gives way to the new one, and its timer goes with it.
		stopTimer();
		if (dialog != null) dialog.dismiss();
				
		// dispatchTouchEvent returns false after dismissing, so the touch is reported as not
		// handled.
		dialog = new Dialog (ctx) {			
	        @Override
	        public boolean dispatchTouchEvent(MotionEvent ev){
	           // Any touch closes the toast
	           dialog.dismiss();
	           return false;
	        }
	    };
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(toastID);
		dialog.setCancelable(true);
		dialog.show();
		startTimer(delay);
	}
	
	public static void show(Context ctx, int toastID) {
		show(ctx, toastID, 4000); //default 4 secs time
	}
	
	private static void startTimer( int delay ) {
		// The Handler binds to the calling thread's Looper, so show must run on a thread that has
		// one, normally the UI thread.
		handler = new Handler();
		handler.postDelayed( Timer, delay);
	}	
	
	private static void stopTimer() {
		if ( handler != null ) { handler.removeCallbacks(Timer); handler = null; }
	}
	
	private static Runnable Timer = new Runnable() {

		@Override
		public void run() {
		    dialog.dismiss();
		}
	
	};	
	
}
