/*
 * Contract for handling one command, named by a Command.Commands value, together with its Bundle
 * data.
 */
package com.lorrofen.ecarelink.commands;

import android.os.Bundle;

import com.lorrofen.ecarelink.utilities.Command;

public interface ICommand {
	public void handleCommand(Bundle commandData, Command.Commands command);
}
