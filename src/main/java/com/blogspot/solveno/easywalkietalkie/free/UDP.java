/*
 * Sends UDP datagrams to one resolved address or to a /24 broadcast address, and listens on a
 * port, passing each datagram received to an Android Handler as a Message. connectToTargetIP or
 * connectToBroadcast must run before sending, because they set destination and open the send
 * socket. startListen opens its own socket on a background thread. Both sockets are static, so
 * every UDP instance shares them. Two helpers turn Serializable objects into bytes and back with
 * Java serialization.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDP {
	
	private static DatagramSocket socket_listen = null;
	private static DatagramSocket socket_send = null;
	private int port;
    /**
     * Size of the receive buffer; DatagramSocket.receive cuts a longer datagram to this many
     * bytes.
     */
    private static int minBufSize = 1024;
	private InetAddress destination = null;
	private Boolean listening  = false;
	private Handler currentMsgHandler = null;
	private int currentMsgCode = 0;
	
    public UDP(int port) {      
    	this.port = port;
		socket_listen = null;
		socket_send = null;
		destination = null;
		listening = false;
    }
    
    public void connectToTargetIP (String targetIP) {
    	
		if (destination != null) { disconnectFromTarget(); }
    	// If the name can't be resolved, destination stays null and the send methods skip sending.
    	try { destination = InetAddress.getByName(targetIP); 
		} catch (UnknownHostException e) { destination = null; e.printStackTrace(); }
		try { socket_send = new DatagramSocket();
		} catch (SocketException e) { e.printStackTrace(); }		
    	
    }
    
    public void connectToBroadcast (String targetIP) {
		
		if ( targetIP.length() != 0 ) {
			if (destination != null) { disconnectFromTarget(); }
			// Broadcast address of the /24 network the target belongs to
			String[] tokens = targetIP.split("\\.");
			String broadcastIP = tokens[0] + "." + tokens[1] + "." + tokens[2] + ".255";    	
	    	try { destination = InetAddress.getByName(broadcastIP); 
			} catch (UnknownHostException e) { e.printStackTrace(); }
			try { socket_send = new DatagramSocket();
			} catch (SocketException e) { e.printStackTrace(); }
		}
    	
    }
    
    public void disconnectFromTarget () {
	
		if (socket_send != null) { socket_send.close(); socket_send = null; }        
	
    }
    
	public void sendString(final String textToSend) {
		// Each call starts a new thread, so datagrams from calls made close together may leave in
		// any order. The text is encoded with the platform default charset.
		Thread sendThread = new Thread(new Runnable(){
			public void run() {
				byte[] buffer = textToSend.getBytes(); 
				DatagramPacket packet = new DatagramPacket(buffer  , buffer.length, destination, port);
				try {
					if ( ( socket_send != null ) && ( packet != null ) && ( destination != null ) ) {
						socket_send.send(packet);
					}
			    } catch (IOException e) { e.printStackTrace(); }			
			}
		});
		sendThread.start();	
	}
	
	public void sendByteArray(final byte[] byteArrayToSend) {
		Thread sendThread = new Thread(new Runnable(){			
			public void run() {
				DatagramPacket packet = new DatagramPacket(byteArrayToSend, byteArrayToSend.length, destination, port);				  
				try { if ( ( socket_send != null ) && ( destination != null ) ) socket_send.send(packet); } 
			  	catch (IOException e) { e.printStackTrace(); }			
			}
		});
		sendThread.start();	
	}
		
	public void startListen(Handler msgHandler, int msgCode) {
		
		if (!isListening()){
			currentMsgHandler = msgHandler;
			currentMsgCode = msgCode;
			// Set before the thread starts, so a second startListen call is ignored while this one
			// runs.
			listening = true;
			Thread listenThread = new Thread(new Runnable(){					
				public void run() {															
					// Created unbound so that address reuse and broadcast reception can be set
					// before bind; reuse must be set before binding to take effect.
					try { socket_listen = new DatagramSocket(null);
						SocketAddress socketAddr = new InetSocketAddress(port);					
						socket_listen.setReuseAddress(true);
						socket_listen.setBroadcast(true);
						socket_listen.bind(socketAddr);					
						// stopListen clears listening and closes the socket, which makes receive
						// throw. The exception is swallowed and the loop ends at the next check.
						while ( listening ){
							try {
									// A fresh buffer is used for each datagram because the array
									// goes to the Handler and must not be overwritten by the next
									// receive. Receivers should read only the first arg1 bytes.
									byte[] buffer = new byte[minBufSize];
									DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
									if ( socket_listen != null ) { 
										socket_listen.receive(packet);
										buffer = packet.getData();
										sendDataToUI(currentMsgHandler, currentMsgCode, packet.getLength(), 0, buffer);																			
									}			
				            } catch (IOException e) { }
						}
				    } catch (SocketException e1) { listening = false; } 
				}
			});
			listenThread.start();
		}

	}
	
	public void stopListen() {
		listening = false;
		if (socket_listen != null) { socket_listen.close(); socket_listen = null; }
	}

	public Boolean isListening() {
		return listening;
	}
	
	public void setMsgHandler(Handler newMsgHandler, int msgCode) {
		currentMsgHandler = newMsgHandler;
		currentMsgCode = msgCode;
	}	
    
	private static void sendDataToUI (Handler msgHandler, int whatMessage, int arg1, int arg2, Object data) {		
       	msgHandler.obtainMessage(whatMessage, arg1, arg2, data).sendToTarget();		
    }
	
    /**
     * obj must be Serializable, or writeObject throws NotSerializableException.
     */
    public static byte[] objectToByteArray(Object obj) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);

        return out.toByteArray();
    }

    public static Object byteArrayToObject(byte[] data) throws java.io.IOException, ClassNotFoundException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);

        return is.readObject();
    }

}
