/*
 * Callbacks that BluetoothConnection makes into its owner: address checks, pairing confirmation,
 * received data, state changes, failures, lost links and the emergency trigger.
 */
package com.lorrofen.ecarelink.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothConnectionObserver {
	void confirmConnection(String address);

	void dataReceived(BluetoothDevice device, String data);

	void connected(String deviceName, String address);

	void connectFail(String msg);

	void statusChanged(int state);

	void connectLost();

	boolean checkConnectingDeviceSatus(String address);

	void runEmergency();
}
