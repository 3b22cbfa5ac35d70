/*
 * Turns system connectivity broadcasts into Wi-Fi on/off messages for whichever of three app
 * screens is in front. It reads the top activity's simple class name, picks that screen's static
 * handler, sets Globales.wifiState from the active network type and posts MSG_WIFI_ON or
 * MSG_WIFI_OFF. When any other activity is on top, nothing is changed or sent.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.List;

  // -----------------------------------------------------------------------------------------------------------------------------------
public class WifiReceiver extends BroadcastReceiver {
  // -----------------------------------------------------------------------------------------------------------------------------------

  Context ctx;
  
  /**
   * The stored context is used to look up the ActivityManager.
   */
  public WifiReceiver(Context ctx) {
    super();
    this.ctx = ctx;
  }
  

  @Override
  public void onReceive(Context context, Intent intent) {

    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

    // Asking for one task returns only the foreground task.
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

    ComponentName topActivity = taskInfo.get(0).topActivity; 

    String currentActivity = taskInfo.get(0).topActivity.getClassName();
    int lastDotIndex = currentActivity.lastIndexOf(".");
    // Keeps the text after the last dot, e.g. "a.b.MainActivity" becomes "MainActivity".
    currentActivity = Strings.substr(currentActivity,lastDotIndex + 1);

    Handler msgHandler = null;
    
    if (currentActivity.equals("MainActivity")) {
	  msgHandler = MainActivity.mainMsgHandler;
    }
    if (currentActivity.equals("WifiConfigActivity")) {
	  msgHandler = WifiConfigActivity.wifiMsgHandler;
    } 
    if (currentActivity.equals("BluetoothConfigActivity")) {
	  msgHandler = BluetoothConfigActivity.bluetoothMsgHandler;
    }
    
    if (msgHandler != null) {
	  ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMan.getActiveNetworkInfo();
      
      // No active network, or an active network that is not Wi-Fi, counts as Wi-Fi off.
      if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        // 100: wifi conectado
        Globales.wifiState = 0;
        // The three -1 values fill arguments these messages do not use.
        LibApp.sendDataToUI(msgHandler, Globales.MSG_WIFI_ON, -1, -1, -1);
      } else {
        // 101: wifi desconectado
        Globales.wifiState = -1;
        LibApp.sendDataToUI(msgHandler, Globales.MSG_WIFI_OFF, -1, -1, -1);
      }
      
    }

  }

}
