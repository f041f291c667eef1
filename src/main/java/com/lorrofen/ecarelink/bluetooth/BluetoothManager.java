package com.lorrofen.ecarelink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.lorrofen.ecarelink.AutoPairingActivity;
import com.lorrofen.ecarelink.notifier.CommandNotifier;
import com.lorrofen.ecarelink.notifier.CommandNotifier.CommandNotify;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.Set;

/**
 * Owner of the remote button's BluetoothConnection. It accepts the stored paired button and, while
 * a pairing runs, a new one. The paired button connecting is the press that starts an emergency; a
 * first connection waits for the user's confirm. After a failed connection it listens again.
 */
public class BluetoothManager implements BluetoothConnectionObserver {
	private static final String TAG = "BluetoothManager";
	/**
	 * Milliseconds bluetoothTurnOff/On wait for the adapter to reach the new state.
	 */
	private static final int SWITCH_TIMEOUT = 5000;

	/**
	 * false while NewPairingActivity pairs a new button.
	 */
	public static boolean hasPairingFinished = true;

	/**
	 * The manager that is listening, so that bluetoothTurnOn can make it listen again.
	 */
	private static volatile BluetoothManager mRunning;
	/**
	 * Guards the adapter switching only. BluetoothConnection calls in while holding its own lock,
	 * so no lock of this class is held while it is called.
	 */
	private static final Object mSwitchLock = new Object();

	private Context mContext;
	private volatile BluetoothConnection mConnection;
	private volatile String mPendingAddr;
	private volatile boolean mListenAgain = false;

	public BluetoothManager(Context context) {
		mContext = context;
	}

	/**
	 * Listens for the button; a second call keeps the listener that runs.
	 */
	public synchronized void start() {
		Ultilities.Log(TAG, "start");
		if (mConnection == null) {
			mConnection = new BluetoothConnection(this);
		}
		mRunning = this;
		mConnection.start();
	}

	public synchronized void stop() {
		Ultilities.Log(TAG, "stop");
		if (mRunning == this) {
			mRunning = null;
		}
		mListenAgain = false;
		mPendingAddr = null;
		if (mConnection != null) {
			mConnection.stop();
			mConnection = null;
		}
	}

	/**
	 * The user's answer to BLUETOOTH_CONNECT_CONFIRM: true stores the waiting address as the paired
	 * button; false only drops it, as the screen that asked goes on by itself.
	 */
	public void confirmConnection(boolean accept) {
		Ultilities.Log(TAG, "confirmConnection " + accept + " " + mPendingAddr);
		String addr = mPendingAddr;
		mPendingAddr = null;
		if (!accept) {
			return;
		}
		if (addr != null) {
			Profile.getInstance(mContext).setPairedBTAddr(addr);
			Profile.lostInstance();
			CommandNotifier.notify(mContext, CommandNotify.BLUETOOTH_CONNECT_SUCCESS);
		} else {
			CommandNotifier.notify(mContext, CommandNotify.BLUETOOTH_CONNECT_FAIL);
		}
	}

	private static boolean isPairing() {
		return !hasPairingFinished || AutoPairingActivity.isAppPairing;
	}

	private void sendCommandToService(Command.Commands command) {
		Intent in = new Intent(mContext, CoreService.class);
		in.putExtra("commands_index", command.ordinal());
		mContext.startService(in);
	}

	private void listenAgain() {
		BluetoothConnection connection = mConnection;
		if (mListenAgain && connection != null) {
			mListenAgain = false;
			connection.start();
		}
	}

	@Override
	public void confirmConnection(String address) {
		Ultilities.Log(TAG, "confirmConnection " + address);
		mPendingAddr = address;
		CommandNotifier.notify(mContext, CommandNotify.BLUETOOTH_CONNECT_CONFIRM);
	}

	/**
	 * The button sends its battery voltage as text.
	 */
	@Override
	public void dataReceived(BluetoothDevice device, String data) {
		Ultilities.Log(TAG, "dataReceived " + data);
		float level;
		try {
			level = Float.parseFloat(data.trim());
		} catch (NumberFormatException e) {
			Ultilities.Log(TAG, "dataReceived: not a battery level");
			return;
		}
		Profile.getInstance(mContext).setRemoteBatteryLevel(level);
		Profile.lostInstance();
		sendCommandToService(Command.Commands.REMOTE_BATTERY);
		// Any notify makes the main screen redraw its remote battery icon.
		CommandNotifier.notify(mContext, CommandNotify.UNKNOWN);
	}

	@Override
	public void connected(String deviceName, String address) {
		Ultilities.Log(TAG, "connected " + deviceName + " " + address);
	}

	@Override
	public void connectFail(String msg) {
		Ultilities.Log(TAG, "connectFail " + msg);
		mListenAgain = true;
		if (isPairing()) {
			CommandNotifier.notify(mContext, CommandNotify.BLUETOOTH_CONNECT_FAIL);
		}
	}

	@Override
	public void statusChanged(int state) {
		Ultilities.Log(TAG, "statusChanged " + state);
	}

	@Override
	public void connectLost() {
		Ultilities.Log(TAG, "connectLost");
	}

	@Override
	public boolean checkConnectingDeviceSatus(String address) {
		String paired = Profile.currentPairedBTAddr();
		if (isValidBluetoothAddr(paired) && paired.equalsIgnoreCase(address)) {
			return true;
		}
		return isPairing();
	}

	@Override
	public void runEmergency() {
		Ultilities.Log(TAG, "runEmergency");
		CommandNotifier.notify(mContext, CommandNotify.BLUETOOTH_RUN_EMERGENCY);
		sendCommandToService(Command.Commands.START_EMERGENCY_FLOW);
	}

	public static boolean isHasPairedWithBluetoothBtn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		try {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			if (pairedDevices != null) {
				for (BluetoothDevice device : pairedDevices) {
					if (Constants.BLUETOOTH_DEVICE_NAME.equalsIgnoreCase(device.getName())) {
						return true;
					}
				}
			}
		} catch (SecurityException e) {
			Ultilities.Log(TAG, "isHasPairedWithBluetoothBtn: " + e.getMessage());
		}
		return false;
	}

	public static boolean isValidBluetoothAddr(String addr) {
		return BluetoothAdapter.checkBluetoothAddress(addr);
	}

	public static void bluetoothTurnOff() {
		Ultilities.Log(TAG, "bluetoothTurnOff");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		synchronized (mSwitchLock) {
			try {
				if (adapter != null && adapter.disable()) {
					waitForState(adapter, BluetoothAdapter.STATE_OFF);
				}
			} catch (SecurityException e) {
				Ultilities.Log(TAG, "bluetoothTurnOff: " + e.getMessage());
			}
		}
	}

	/**
	 * Switches the adapter on, then makes the manager whose connection failed listen again. The
	 * platform may refuse the switch, so listening does not wait on it.
	 */
	public static void bluetoothTurnOn() {
		Ultilities.Log(TAG, "bluetoothTurnOn");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		synchronized (mSwitchLock) {
			try {
				if (adapter != null && adapter.enable()) {
					waitForState(adapter, BluetoothAdapter.STATE_ON);
				}
			} catch (SecurityException e) {
				Ultilities.Log(TAG, "bluetoothTurnOn: " + e.getMessage());
			}
		}
		BluetoothManager running = mRunning;
		if (running != null) {
			running.listenAgain();
		}
	}

	private static void waitForState(BluetoothAdapter adapter, int state) {
		long end = System.currentTimeMillis() + SWITCH_TIMEOUT;
		while (adapter.getState() != state && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
