/*
 * Keeps the Bluetooth side of the app: a shared device list for a spinner, a broadcast receiver
 * that reports adapter changes and scan results, and at most one RFCOMM link run by three worker
 * threads. Listening starts an AcceptThread on a server socket and connecting starts a
 * ConnectThread. Either one hands its socket to connected(), which starts the ConnectedThread that
 * reads bytes and posts them to msgHandler. The thread fields and state are guarded by the
 * instance monitor, and a worker clears its own field only while it is still the current one, so a
 * cancelled thread never wipes its replacement. A failed connect or a lost link falls back to
 * listening.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth transport: the device lists of the Bluetooth screen and one RFCOMM link at a time,
 * made by connecting to a contact or by accepting a device that connects to us.
 * Everything it reports goes to msgHandler: 231 adapter states (10 off, 12 on) and link states
 * (0 none, 1 listening, 2 connecting, 3 connected, 4 lost), 202 a device found by a scan
 * ("name=...&mac=..."), 232 bytes read (arg1 the count), 235 {address, name} of the device a link
 * was made with, 236 a connect that failed and 237 a text to show.
 */
public class Bluetooth {
	private static final String SERVICE_NAME = "WalkieTalkie";
	private static final UUID SERVICE_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

	public BluetoothAdapter mAdapter;
	public Handler msgHandler;
	public ArrayAdapter<String> deviceListAdapter;
	public Spinner deviceListDropdown;
	public int selectedDeviceIndex = -1;

	private Context ctx;
	/**
	 * Written only by setState, under the monitor, with every change also posted as message 231.
	 */
	private int state = 0;
	/**
	 * Package-visible: the last server socket opened by startListen, which the tests use to make a
	 * device connect.
	 */
	BluetoothServerSocket serverSocket = null;
	private AcceptThread acceptThread = null;
	private ConnectThread connectThread = null;
	private ConnectedThread connectedThread = null;

	public Bluetooth(Context ctx, Handler msgHandler) {
		this.ctx = ctx;
		this.msgHandler = msgHandler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Starts empty; showKnownDevices, scanDevices and the receiver fill it.
		deviceListAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, new ArrayList<String>());
		deviceListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter gives null on a device without Bluetooth, which counts as not enabled.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * The paired devices fill the spinner's list and Contactos.bluetoothScanList in the same order.
	 */
	public static void showKnownDevices() {
		// Works on the shared Globales.BT, which must exist first. Both lists are cleared together
		// so that index i picks the same device in each.
		Globales.BT.deviceListAdapter.clear();
		Contactos.clearBluetoothScanList();
		Set<BluetoothDevice> pairedDevices = Globales.BT.mAdapter.getBondedDevices();
		if (pairedDevices != null) {
			for (BluetoothDevice device : pairedDevices) {
				Globales.BT.deviceListAdapter.add(deviceLabel(device));
				Contactos.addToBluetoothScanList(device.getName(), device.getAddress());
			}
		}
	}

	private static String deviceLabel(BluetoothDevice device) {
		// A device whose name is not known yet is listed by its address.
		return device.getName() != null ? device.getName() : device.getAddress();
	}

	//found devices join the list through the receiver, and through message 202 the scan list
	public void scanDevices(Context ctx) {
		// The old entries go before the scan starts, so the list holds only what this scan finds.
		deviceListAdapter.clear();
		Contactos.clearBluetoothScanList();
		// A scan already running is cancelled so that discovery starts again from the beginning.
		if (mAdapter.isDiscovering()) mAdapter.cancelDiscovery();
		mAdapter.startDiscovery();
	}

	public boolean turnOnBluetooth() {
		return mAdapter.enable();
	}

	public void turnOffBluetooth() {
		// The link threads are closed and state 0 is reported before the adapter goes off.
		stop();
		mAdapter.disable();
	}

	public void makeVisible(Context ctx, int seconds) {
		// ctx must be an Activity or the cast throws; the answer comes back to its
		// onActivityResult under request code Globales.MSG_MAKE_BLUETOOTH_VISIBLE.
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
		((Activity) ctx).startActivityForResult(discoverableIntent, Globales.MSG_MAKE_BLUETOOTH_VISIBLE);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				// Adapter states share code 231 with the link states. The adapter values (10, 12
				// and the turning states between them) never overlap the link's 0 to 4, and a
				// missing extra arrives as BluetoothAdapter.ERROR.
				int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				LibApp.sendDataToUI(msgHandler, 231, -1, -1, adapterState);
			}
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The spinner label is added here, while the scan list is filled by whoever
				// handles message 202, from the name and mac in its text.
				deviceListAdapter.add(deviceLabel(device));
				LibApp.sendDataToUI(msgHandler, Globales.MSG_ADD_BLUETOOTH_DEVICE, -1, -1, "name=" + device.getName() + "&mac=" + device.getAddress());
			}
		}
	};

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// Must be registered before scanDevices, or found devices never reach the list;
		// unregisterReceiver is its pair.
		ctx.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver() {
		ctx.unregisterReceiver(receiver);
	}

	//*****Link******************************************************************************************
	private synchronized void setState(int newState) {
		state = newState;
		// Being synchronized, a state change is never posted in the middle of another link method,
		// so the UI sees states in the order they happen.
		LibApp.sendDataToUI(msgHandler, 231, -1, -1, newState);
	}

	/**
	 * Waits for devices that connect to us. A device that connects replaces the current link.
	 */
	public synchronized void startListen() {
		// A pending outgoing connect is dropped, because listening is also the fallback after a
		// connect fails or a link is lost.
		if (connectThread != null) { connectThread.cancel(); connectThread = null; }
		// The server socket is opened only while no AcceptThread runs, so a second call keeps the
		// current listener.
		if (acceptThread == null) {
			try {
				serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
			} catch (IOException e) {
				LibApp.sendDataToUI(msgHandler, 237, -1, -1, "Bluetooth: " + e.getMessage());
				// On failure no thread runs and the state is left as it was.
				return;
			}
			acceptThread = new AcceptThread(serverSocket);
			acceptThread.start();
		}
		// While a link is up the state stays 3; the accept thread still waits behind it.
		if (connectedThread == null) setState(1);
	}

	/**
	 * A link already made with mac is kept and reported again; any other link is closed first.
	 */
	public synchronized void connectToTargetMACAddress(String mac) {
		// Asking again for the device already linked repeats message 235, so the caller goes on as
		// if freshly connected.
		if (connectedThread != null && connectedThread.device.getAddress().equals(mac)) {
			LibApp.sendDataToUI(msgHandler, 235, -1, -1, new String[]{ mac, connectedThread.device.getName() });
			return;
		}
		if (connectThread != null) { connectThread.cancel(); connectThread = null; }
		if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		connectThread = new ConnectThread(mAdapter.getRemoteDevice(mac));
		connectThread.start();
		// The thread cannot report 3 before this 2, because connected() is synchronized and waits
		// until this method returns.
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The socket of the connect that made this link must stay open. Any other pending connect
		// is closed, for example when an incoming device is accepted while a connect is in
		// progress.
		if (connectThread != null && connectThread.socket != socket) connectThread.cancel();
		connectThread = null;
		// The old link is closed, so a newly accepted device replaces it.
		if (connectedThread != null) connectedThread.cancel();
		connectedThread = new ConnectedThread(socket, device);
		connectedThread.start();
		setState(3);
		// Message 235 follows state 3 and carries the address first and the name second.
		LibApp.sendDataToUI(msgHandler, 235, -1, -1, new String[]{ device.getAddress(), device.getName() });
	}

	private synchronized void stop() {
		if (connectThread != null) { connectThread.cancel(); connectThread = null; }
		if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
		// The listener closes too, so nothing is accepted until startListen runs again.
		if (acceptThread != null) { acceptThread.cancel(); acceptThread = null; }
		setState(0);
	}

	public void write(byte[] buffer) {
		write(buffer, buffer.length);
	}

	public void write(byte[] buffer, int count) {
		ConnectedThread link;
		// The thread is only read under the monitor, and the write itself happens outside it, so a
		// slow write never holds up link changes. With no link, or a count of 0 or less, nothing
		// is written.
		synchronized (this) { link = connectedThread; }
		if (link != null && count > 0) link.write(buffer, count);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket server;
		private volatile boolean cancelled = false;

		AcceptThread(BluetoothServerSocket server) { this.server = server; }

		public void run() {
			// The loop keeps accepting, so each further device replaces the current link through
			// connected().
			while (!cancelled) {
				try {
					// accept blocks until a device connects; cancel closes the server, which makes
					// it throw.
					BluetoothSocket socket = server.accept();
					connected(socket, socket.getRemoteDevice());
				} catch (IOException e) {
					// The field is cleared only while it still points at this thread, so that a
					// later startListen opens a new server socket.
					synchronized (Bluetooth.this) { if (acceptThread == this) acceptThread = null; }
					return;
				}
			}
		}

		void cancel() {
			cancelled = true;
			try { server.close(); } catch (IOException e) { }
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;
		private volatile boolean cancelled = false;

		ConnectThread(BluetoothDevice device) { this.device = device; }

		public void run() {
			// A running scan is stopped before connecting.
			mAdapter.cancelDiscovery();
			try {
				socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
				socket.connect();
			} catch (IOException e) {
				// A cancelled connect was replaced or stopped on purpose, so it reports nothing
				// and does not start listening.
				if (!cancelled) {
					synchronized (Bluetooth.this) { if (connectThread == this) connectThread = null; }
					LibApp.sendDataToUI(msgHandler, 236, -1, -1, device.getAddress());
					// startListen takes the monitor itself; here the lock is not held, as the
					// synchronized block has ended.
					startListen();
				}
				return;
			}
			if (!cancelled) connected(socket, device);
		}

		void cancel() {
			cancelled = true;
			// Closing the socket makes a blocking connect throw, which run then ignores because
			// cancelled is set.
			try { if (socket != null) socket.close(); } catch (IOException e) { }
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;
		private volatile boolean cancelled = false;

		ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
			this.socket = socket;
			this.device = device;
		}

		public void run() {
			// Each read posts a fresh copy of just the bytes read, so the buffer can be reused.
			// For example, a read of "CALL" posts a 4-byte array with arg1 4.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					int bytes = in.read(buffer);
					// End of stream is handled like a read error: the link counts as lost.
					if (bytes < 0) throw new IOException("link closed");
					LibApp.sendDataToUI(msgHandler, 232, bytes, -1, Arrays.copyOf(buffer, bytes));
				}
			} catch (IOException e) {
				if (!cancelled) {
					synchronized (Bluetooth.this) { if (connectedThread == this) connectedThread = null; }
					// State 4 is reported, then startListen reports 1, unless another link was
					// made in the meantime.
					setState(4);
					startListen();
				}
			}
		}

		/**
		 * Synchronized on the link, so the bytes of two callers are never interleaved.
		 */
		synchronized void write(byte[] buffer, int count) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(buffer, 0, count);
				out.flush();
			} catch (IOException e) { }
		}

		void cancel() {
			cancelled = true;
			try { socket.close(); } catch (IOException e) { }
		}
	}
}
