/*
 * Runs a single-link Bluetooth RFCOMM server for a remote button. start opens a listening socket
 * on an AcceptThread; each accepted socket is checked and passed to onConnected, and an accepted
 * link is served by a ConnectedThread. mState moves between NONE, LISTEN and CONNECTED under this
 * object's monitor, and each change made through setState is reported to the observer. After a
 * link delivers its first read, or fails, the connection is released and listening restarts; on
 * failures the Bluetooth radio is also switched off and on through BluetoothManager. The observer
 * decides which addresses may connect, records the first paired button, and receives data, status
 * and emergency callbacks.
 */
package com.lorrofen.ecarelink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.lorrofen.ecarelink.utilities.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {
	private static final String TAG = "BluetoothConnection";

	private static final String NAME = "MLS_BluetoothConnection";
	/**
	 * Service UUID published in the server socket's service record; a client has to connect using
	 * this same UUID.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mAdapter;
	private AcceptThread mAcceptThread;
	private ConnectedThread mConnectedThread;
	private BluetoothDevice mDevice;
	private BluetoothConnectionObserver mObserver;

	/**
	 * Guarded by this object's monitor and written through setState, except in onConnectionLost.
	 */
	private int mState;
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device

	public BluetoothConnection(BluetoothConnectionObserver observer) {
		Log.i(TAG, "BluetoothConnection initial");
		mObserver = observer;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}
	
	/**
	 * Detaches the observer only if it equals the argument; any other argument leaves it in place.
	 */
	public void removeObserver(BluetoothConnectionObserver observer){
		Log.i(TAG, "BluetoothConnection removeObserver");
		if (mObserver != null) {
			if (mObserver.equals(observer)) {
				mObserver = null;
			}
		}
	}
	
	/**
	 * Drops any current link and moves to LISTEN. A new AcceptThread is started only when none
	 * exists or the old one is no longer alive.
	 */
	public synchronized void start() {
		Log.i(TAG, "BluetoothConnection start");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(STATE_LISTEN);
		if (mAcceptThread == null) {
			Log.i(TAG, "BluetoothConnection create accept thread");
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		} else {
			if (mAcceptThread.isAlive()
					&& mAcceptThread.getState() != Thread.State.TERMINATED) {
				Log.i(TAG, "Current Accept Thread is alive");
				if (mAcceptThread.isInterrupted()) {
					Log.i(TAG, "Current Accept Thread is interrupted");
				} else {
					Log.i(TAG, "Current Accept Thread is not interrupted");
				}
			} else {
				Log.i(TAG, "Current Accept Thread not alive");
				mAcceptThread = new AcceptThread();
				mAcceptThread.start();
			}
		}
	}
	
	/**
	 * Runs on the accept thread while that thread holds this object's monitor. A device whose name
	 * is not null and is not ECLBTN is rejected; a device with no name passes this check.
	 */
	protected synchronized void onConnected(BluetoothSocket socket,	BluetoothDevice device) {
		Log.i(TAG, "BluetoothConnection connected");
		if (device.getName()!=null&&!device.getName().equalsIgnoreCase("ECLBTN")) {
			Log.i(TAG, "BluetoothConnection connected: invalid bluetooth btn");
			try {
				socket.close();
			} catch (IOException e) {
				Log.i(TAG, "BluetoothConnection: Could not close unwanted socket");
			}
			onConnectionFailed("invalid remote button");
			return;
		}
		String pairedDeviceAddr = Profile.currentPairedBTAddr();
		// If a valid paired address is recorded, only that device is accepted, and its connection
		// triggers runEmergency. Otherwise the observer must approve the address and then records
		// it through confirmConnection.
		if (BluetoothAdapter.checkBluetoothAddress(pairedDeviceAddr)) {
			if (!pairedDeviceAddr.equalsIgnoreCase(device.getAddress())) {
				Log.i(TAG, "BluetoothConnection connected: paired bluetooth btn exist");
				try {
					socket.close();
				} catch (IOException e) {
					Log.i(TAG, "BluetoothConnection: Could not close unwanted socket");
				}
				onConnectionFailed("paired remote button is exist");
				return;
			}
			// the paired button connected: start emergency here
			Log.i(TAG, "mObserver.runEmergency()");
			mObserver.runEmergency();

		} else {
			// No paired device recorded yet: first time pairing goes this way.
			Log.i(TAG,
					"BluetoothConnection connected: paired bluetooth btn has not been recorded");
			if (!mObserver.checkConnectingDeviceSatus(device.getAddress())) {
				Log.i(TAG, "BluetoothConnection connected: invalid connection");
				try {
					socket.close();
				} catch (IOException e) {
					Log.i(TAG, "BluetoothConnection: Could not close unwanted socket");
				}
				onConnectionFailed("invalid connection");
				return;
			}
			// record paired device
			mObserver.confirmConnection(device.getAddress());
		}
		mDevice = device;

		// Replaces any earlier link and stops listening. cancel clears the accept loop's flag, so
		// the accept thread that called this method exits once the call returns.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mAcceptThread != null) {
			Log.i(TAG,
					"BluetoothConnection create accept cancel in connected");
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mObserver.connected(device.getName(), device.getAddress());
		// The state becomes CONNECTED only after the observer's connected callback, so
		// statusChanged comes after it.
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		Log.i(TAG, "BluetoothConnection stop");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			Log.i(TAG,
					"BluetoothConnection create accept thread cancel in stop");
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	public void write(byte[] out) {
		ConnectedThread r;
		Log.i(TAG, "BluetoothConnection write");
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// The thread reference is copied under the lock and used outside it, so a slow socket
			// write does not block other synchronized calls. Anything sent while not CONNECTED is
			// dropped.
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	private synchronized void setState(int state) {
		Log.i(TAG, "BluetoothConnection setState");
		mState = state;
		if (mObserver != null) {
			mObserver.statusChanged(mState);
		}
	}

	private synchronized int getState() {
		Log.i(TAG, "BluetoothConnection getState");
		return mState;
	}

	/**
	 * Runs on the calling thread and blocks it for two seconds before switching the radio off and
	 * on. Unlike onConnectionLost, it does not restart listening.
	 */
	protected void onConnectionFailed(String reason) {
		Log.i(TAG, "BluetoothConnection connectionFailed");
		mObserver.connectFail(reason);
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			Log.i(TAG, "connectionFailed. Thread sleep fail");
		}
		BluetoothManager.bluetoothTurnOff();
		BluetoothManager.bluetoothTurnOn();
	}

	/**
	 * Called from the ConnectedThread after it has released its socket. After a two-second pause,
	 * start cancels that same, already released thread and opens a new listener.
	 */
	protected void onConnectionLost() {
		Log.i(TAG, "BluetoothConnection connectionLost");
		mState = STATE_NONE;
		mObserver.connectLost();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			Log.i(TAG, "connectionLost. Thread sleep fail");
		}
		BluetoothConnection.this.start();
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;
		/**
		 * Cleared by cancel; it is volatile so the loop sees the change when cancel is called from
		 * another thread.
		 */
		private volatile boolean isRun = true;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			Log.i(TAG, "AcceptThread initial");
			// enable() returns before the adapter is on, so the listen call below can still throw.
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				BluetoothAdapter.getDefaultAdapter().enable();
			}
			// Create a new listening server socket
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME,MY_UUID);
			} catch (IOException e) {
				Log.i(TAG, "AcceptThread listen() failed.");
				e.printStackTrace();
				BluetoothManager.bluetoothTurnOff();
				BluetoothManager.bluetoothTurnOn();
				Log.i(TAG, "Try to rebuild socket.");
			} catch (Exception e) {
				Log.i(TAG, "AcceptThread listen() failed. mmServerSocket is null.");
				e.printStackTrace();
			}
			// Stays null if listening failed; accept() then throws a NullPointerException, which
			// the run loop reports as a server socket failure.
			mmServerSocket = tmp;
		}

		public void run() {
			Log.i(TAG, "AcceptThread run");
			BluetoothSocket socket = null;

			// Listen to the server socket while not connected
			while (isRun) {
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					Log.i(TAG, "AcceptThread running");
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					Log.i(TAG, "AcceptThread accept() failed. IOException");
					e.printStackTrace();
					// cancel() closed the server socket: listening was stopped on purpose.
					if (!isRun) {
						break;
					}
					cancel();
					onConnectionFailed("IO Exception in accept thread");
					break;
				} catch (Exception e) {
					Log.i(TAG, "AcceptThread accept() failed. Exception");
					e.printStackTrace();
					cancel();
					onConnectionFailed("Server Socket Null Pointer");
					break;
				}
				// The observer checks the remote address before the state is checked; a rejected
				// device stops this listener and goes through onConnectionFailed.
				if (!mObserver.checkConnectingDeviceSatus(socket.getRemoteDevice().getAddress())) {
					try {
						socket.close();
					} catch (IOException e) {
						Log.i(TAG, "BluetoothConnection: Could not close unwanted socket");
					}
					cancel();
					onConnectionFailed("invalid connecting");
					break;
				}
				// If a connection was accepted
				if (socket != null) {
					synchronized (BluetoothConnection.this) {
						// Decided under the same monitor that start and stop use, so the state
						// cannot change between this check and onConnected.
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							// Situation normal. Start the connected thread.
							onConnected(socket, socket.getRemoteDevice());
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							// Either not ready or already connected. Terminate
							// new socket.
							try {
								socket.close();
							} catch (IOException e) {
								Log.i(TAG, "BluetoothConnection: Could not close unwanted socket");
							}
							cancel();
							break;
						}
					}
				}
			}
		}

		public void cancel() {
			Log.i(TAG, "AcceptThread cancel");
			isRun = false;
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				Log.i(TAG, "AcceptThread: close() of server failed.");
				e.printStackTrace();
			}
		}
	}

	private class ConnectedThread extends Thread {
		private BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean isRun = true;

		public ConnectedThread(BluetoothSocket socket) {

			Log.i(TAG, "ConnectedThread initial");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.i(TAG, "ConnectedThread: temp sockets not created.");
				e.printStackTrace();

			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Log.i(TAG, "ConnectedThread run");
			byte[] buffer = new byte[1024]; // buffer store for the stream
			int bytes; // bytes returned from read()

			// Keep listening to the InputStream while connected
			while (isRun) {
				try {
					// Polls available() every millisecond instead of blocking in read, and stops
					// waiting early if the socket is null or no longer connected.
					while (mmInStream.available() == 0) {
						try {
							Thread.sleep(1);
							Log.i(TAG, "sleep 1");
							if (null == mmSocket || !mmSocket.isConnected()) {
								Log.i(TAG, "socket breaked or disconnected");
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
					}
					
					Log.i(TAG, "ready to read available bytes : " + mmInStream.available());
					Log.i(TAG, "ready to read");

					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					Log.i(TAG, "receive data: " + new String(buffer, 0, bytes));

					// Send the obtained data to the observer
					mObserver.dataReceived(mDevice, new String(buffer, 0, bytes));
					// Each link delivers a single read; right after it, the socket is released and
					// listening restarts.
					release(mmSocket, mmInStream, mmOutStream);
					onConnectionLost();
					break;

				} catch (IOException e) {
					Log.i(TAG, "ConnectedThread: Exception during read data.");
					e.printStackTrace();
					// cancel() closed the link: stop() or start() ended it on purpose.
					if (!isRun) {
						break;
					}
					release(mmSocket, mmInStream, mmOutStream);
					onConnectionLost();
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			Log.i(TAG, "ConnectedThread write");
			try {
				// The string is built only for logging; the raw bytes are written unchanged, and a
				// failed write is logged without ending the link.
				String str = new String(buffer, 0, buffer.length);
				Log.i(TAG, "ready to write string: " + str);
				mmOutStream.write(buffer);

			} catch (IOException e) {
				Log.i(TAG, "ConnectedThread: Exception during write.");
				e.printStackTrace();
			}
		}

		public void cancel() {
			Log.i(TAG, "ConnectedThread cancel");
			release(mmSocket, mmInStream, mmOutStream);
		}

		private void release(BluetoothSocket socket, InputStream is,OutputStream os) {
			// Cleared first, so an IOException that the closes below cause in run is treated as a
			// deliberate stop.
			isRun = false;
			Log.i(TAG, "ConnectedThread Release");
			// Each close has its own try block, so one failure does not skip the others.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					Log.i(TAG,"ConnectedThread: release - Input stream close failed.");
					e1.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
					Log.i(TAG,"ConnectedThread: release - Output stream close failed.");
					e1.printStackTrace();
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					Log.i(TAG,"ConnectedThread: release - Socket close failed.");
					e1.printStackTrace();
				}
			}
		}
	}
}
