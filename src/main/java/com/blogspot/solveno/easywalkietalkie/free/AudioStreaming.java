package com.blogspot.solveno.easywalkietalkie.free;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * All state is static, so there is one stream per process, shared by every caller.
 */
public class AudioStreaming {
	
	// WIFI stuff
	public static InetAddress destination; //needed to send audio data
	public static DatagramPacket packet; //needed to send audio data
	public static DatagramSocket socket = null; //needed to send audio data
	//end
	public static AudioTrack speaker; //needed to play audio
	
	// 1 = WIFI, 2 = BLUETOOTH
	public static int currentTransport = 1;
	
	public static int sampleRate = 8000; // 44100 for music
	public static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 1024 bytes of 16-bit mono audio are 512 samples, which is 64 ms at 8000 Hz per packet.
	 */
	public static int minBufSize = 1024;
	public static byte[] buffer = new byte[minBufSize]; //needed to send audio data
	
	static AudioRecord recorder = null; //needed to record audio
	public static boolean status_sending = true; //needed to record and send audio
	public static boolean status_receiving = true; //needed to receive audio
	
	//returns false if the target address could not be resolved
	public static Boolean ConnectToTarget (int whichTransport){
		Boolean ok = true;
		currentTransport = whichTransport;
		
		//WIFI
		if (currentTransport == 1){
			try {
				destination = InetAddress.getByName(Globales.currentContact.ipWifi);
			} catch (UnknownHostException e) {
				ok = false;
				System.out.println(e);
			}
		}
		
		return ok;
	}
	
	//closes the audio socket and forgets the target
	public static void DisconnectFromTarget (byte whichTransport){
		//WIFI
		if (whichTransport == 1){
			stopSocket();
			destination = null;
		}
	}
	
	public static void StartStreaming() {
		// The flag is set before the thread starts so the loop runs until StopStreaming clears it.
		status_sending = true;
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				StartStreamingTransport();
				// The internal buffer is minBufSize*10 = 10240 bytes, about 640 ms of audio.
				AudioRecord rec = recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize*10);
				int i = rec.getState();
				try{
					// If the recorder fails to initialize, the thread ends without sending
					// anything.
					if(i==AudioRecord.STATE_INITIALIZED) {
						rec.startRecording();
						while(status_sending){								
							// read returns a byte count or a negative error code; a negative
							// length makes DatagramPacket throw IllegalArgumentException, caught
							// below.
							int bufferReadResult = rec.read(buffer, 0, buffer.length);
							SendStreamingToTransport(bufferReadResult);
						}
					}
				}
				catch(IllegalStateException e) {
					System.out.println(e);
				} 				
			}
		});
		streamThread.start();
	}
	
	private static void stopSocket(){
		if (socket != null){
			socket.close();
			socket = null; 
		}
	}
	
	public static void StopStreaming() {
		status_sending = false;
		if(recorder != null) { //audio
			recorder.release();
			recorder = null;
		}
		stopSocket();        
	}
	
	private static void StartStreamingTransport() {
		//WIFI
		if (currentTransport == 1){
			socket = null;
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				System.out.println(e);
			}
			try {
				socket.setBroadcast(true);
			} catch (SocketException e) {
				System.out.println(e);
			}
		}
	}
	
	private static void SendStreamingToTransport(int bufferReadResult) {
		//WIFI
		if (currentTransport == 1){
			try {
				// Only the bytes actually read are sent, to the same port that receivers bind in
				// StartReceivingTransport.
				packet = new DatagramPacket(buffer, bufferReadResult, destination, Globales.localUDPAudioPort);
				if ((socket != null) && (packet != null) && (destination != null))
					socket.send(packet);
			} catch (IOException e) {
				System.out.println(e);
			} catch (IllegalArgumentException e) {
				System.out.println(e);
			}
		}
		
		//BLUETOOTH
		if (currentTransport == 2)
			Globales.BT.write(buffer,bufferReadResult);
		
	}	
	
	/**
	 * For transport 2 only the speaker is started; this method starts no read loop for it.
	 */
	public static void StartReceiving() {
		if (currentTransport == 1)
			WifiStartReceiving();
		if (currentTransport == 2) {
			speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, 
					audioFormat, minBufSize*10, AudioTrack.MODE_STREAM);
			if (speaker.getState() == AudioTrack.STATE_INITIALIZED)
				speaker.play();
		}
	}
	
	public static void WifiStartReceiving() {
		status_receiving = true;
		Thread receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				StartReceivingTransport(currentTransport);
				
				// A fresh array is allocated because the receive loop replaces buffer with the
				// packet's data array.
				buffer = new byte[minBufSize];
				
				speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, 
						audioFormat, minBufSize*10, AudioTrack.MODE_STREAM);
				if (speaker.getState() == AudioTrack.STATE_INITIALIZED)
					speaker.play();
				
				while(status_receiving) {
					//collect data from the socket and send it to the speaker
					Boolean error = GetDataFromTransport();
					if (! error)
						speaker.write(buffer, 0, packet.getLength());
				}
			}
		});
		receiveThread.start();
	}
	
	public static void StopReceiving() {
		// The loop checks the flag only between receives; closing the socket ends a receive that waits.
		status_receiving = false;
		if(speaker != null) 
			speaker.release();
		stopSocket();
	}
	
	private static void StartReceivingTransport(int whichTransport) {
		if (whichTransport == 1){
			try {
				// The socket is created unbound so reuse-address can be set before bind; set after
				// binding it has no defined effect.
				socket = new DatagramSocket(null);
				SocketAddress socketAddr = new InetSocketAddress(Globales.localUDPAudioPort);
				socket.setReuseAddress(true);
				socket.setBroadcast(true); 
				socket.bind(socketAddr);	        
			} catch (SocketException e) {
				System.out.println(e);
			}
		}
	}
	
	/**
	 * Reports an error when there is no socket or the receive fails; an IOException is also logged.
	 */
	private static Boolean GetDataFromTransport() {
		Boolean error = false;
		if (currentTransport == 1){			
			packet = new DatagramPacket(buffer, buffer.length);
			if (socket != null){
				try {
					if ((socket != null) && (packet != null)) //just in case
						socket.receive(packet);
				} catch (IOException e) {
					error = true;
					System.out.println(e);
				}
				buffer = packet.getData();
			}
			else
				error = true;
		}
		return error;
	}	
}
