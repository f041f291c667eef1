/*
 * Retail shop list store whose no-argument form reads through RetailShopReader and has no writer,
 * so performSave throws.
 */
package com.lorrofen.ecarelink.file;

public class RetailShopListStore extends FileStore {

	public RetailShopListStore(FileWritable fileWritable, FileReadable fileReadable) {
		super(fileWritable, fileReadable);
	}
	
	public RetailShopListStore() {
		super(null, new RetailShopReader());
	}

}
