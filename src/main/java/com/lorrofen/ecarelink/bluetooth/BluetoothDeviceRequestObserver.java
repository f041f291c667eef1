/*
 * Single callback that passes on the address of the currently paired device.
 */
package com.lorrofen.ecarelink.bluetooth;

public interface BluetoothDeviceRequestObserver {	
	public void updateCurrentPairedDevice(String address);
}
