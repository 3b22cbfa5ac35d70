/*
 * Static helpers over Android system services: ConnectivityManager tells the kind of the active
 * network, WifiManager switches WiFi and reads its MAC, and Java's NetworkInterface list gives a
 * local IP. Nothing is kept between calls; each call asks the service again.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Reads the state of the network and switches WiFi.
 */
public class Networking {

	/**
	 * "WiFi" while the active network is WiFi, "Mobile" for any other network and "None" without
	 * one.
	 */
	public static String getNetworkType(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo == null) return "None";
		// Every type other than WiFi, such as mobile or ethernet, yields "Mobile".
		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) return "WiFi";
		return "Mobile";
	}

	public static void turnOnWifi(Context ctx) {
		// The WifiManager is taken from the application context rather than from ctx itself, so it
		// is not tied to an activity.
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
	}

	public static void turnOffWifi(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
	}

	public static class Utils {

		/**
		 * The first address of this device that is not a loopback one, IPv4 when useIPv4 is true,
		 * or "" when there is none.
		 */
		public static String getIPAddress(boolean useIPv4) {
			try {
				// Interfaces and addresses are walked in the order the system lists them, and the
				// first match wins.
				for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
						// Comparing the instanceof result with useIPv4 means false picks the
						// non-IPv4 addresses, that is IPv6.
						if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
							String sAddr = addr.getHostAddress();
							// IPv6 addresses may carry a zone suffix such as "%wlan0"
							int zone = sAddr.indexOf('%');
							return zone < 0 ? sAddr : sAddr.substring(0, zone);
						}
					}
				}
			} catch (SocketException e) { }
			return "";
		}

		public static String getMACAddress(Context ctx) {
			WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo().getMacAddress();
		}
	}
}
