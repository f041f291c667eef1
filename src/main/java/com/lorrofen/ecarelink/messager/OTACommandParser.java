package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

/**
 * Turns one OTA command into the command bundle for the service, or null when the command is not
 * this parser's.
 */
public interface OTACommandParser {
	Bundle getCommand(OTACommand command);
}
