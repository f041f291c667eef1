/*
 * Reading side of a FileStore: returns the file for a language code.
 */
package com.lorrofen.ecarelink.file;

import java.io.File;

public interface FileReadable {
	public File getFile(int lang);
}
