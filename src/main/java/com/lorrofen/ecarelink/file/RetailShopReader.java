/*
 * Reader for the retail shop list, whose getFile returns null for every language.
 */
package com.lorrofen.ecarelink.file;

import java.io.File;

public class RetailShopReader implements FileReadable {

	@Override
	public File getFile(int lang) {
		return null;
	}

}
