/*
 * Mutable value object holding a shop's name, address and telephone as strings. The constructor
 * sets all three, each field has its own getter and setter, and the fields are protected so
 * subclasses can reach them.
 */
package com.lorrofen.ecarelink.dataobjects;

public class Shop {

	protected String mShopName;
	protected String mShopAddress;
	protected String mShopTel;

	public Shop(String mShopName, String mShopAddress, String mShopTel) {
		this.mShopName = mShopName;
		this.mShopAddress = mShopAddress;
		this.mShopTel = mShopTel;
	}

	public void setShopName(String mShopName) {
		this.mShopName = mShopName;
	}

	public void setShopAddress(String mShopAddress) {
		this.mShopAddress = mShopAddress;
	}

	public void setShopTel(String mShopTel) {
		this.mShopTel = mShopTel;
	}

	public String getShopName() {
		return mShopName;
	}

	public String getShopAddress() {
		return mShopAddress;
	}

	public String getShopTel() {
		return mShopTel;
	}

}
