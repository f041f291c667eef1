/*
 * A Robolectric shadow that replaces the BluetoothAdapter's default one. Every server socket the
 * app opens through listenUsingRfcommWithServiceRecord is recorded, and connect hands a device to
 * the newest one through Robolectric's server-socket shadow.
 */
package com.lorrofen.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's Bluetooth (robolectric.properties names it): it keeps the sockets the app listens on, so that a
 * button can connect to the newest one.
 */
@Implements(BluetoothAdapter.class)
public class PhoneBluetooth extends ShadowBluetoothAdapter {
	/**
	 * A copy-on-write list, so app threads can add to it while the test thread reads. Entries are
	 * never removed, closed sockets included; EcareLinkHost.setUp empties the list.
	 */
	public static final List<BluetoothServerSocket> listening = new CopyOnWriteArrayList<BluetoothServerSocket>();

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
		BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		listening.add(socket);
		return socket;
	}

	/** The device connects to the socket the app listens on now; the app's end of it is returned. */
	public static BluetoothSocket connect(BluetoothDevice device) {
		// Only the most recent socket gets connections. With no socket at all, get(-1) throws
		// IndexOutOfBoundsException.
		BluetoothServerSocket server = listening.get(listening.size() - 1);
		return ((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(device);
	}
}
