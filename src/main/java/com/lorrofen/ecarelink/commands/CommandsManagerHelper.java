/*
 * Abstract base that declares handlers for GPS and battery-level commands, each taking a Bundle.
 */
package com.lorrofen.ecarelink.commands;

import android.os.Bundle;

public abstract class CommandsManagerHelper {

	public abstract void handleGPSCommand(Bundle commandData);
	public abstract void handleBatteryLevelCommand(Bundle commandData);
}
