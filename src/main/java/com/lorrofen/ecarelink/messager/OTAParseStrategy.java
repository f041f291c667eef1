package com.lorrofen.ecarelink.messager;

import android.content.Context;

/**
 * Reads the text of a push into an OTA command.
 */
public interface OTAParseStrategy {
	OTACommand getCommand(String content, Context context) throws OTACommandParseException;
}
