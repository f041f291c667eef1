/*
 * Binds a list of Shop objects to the rows of an Android list view. Each row is inflated from the
 * layout ID given to the constructor and shows the shop's name, address and telephone in three
 * TextViews. getView reuses recycled rows through a ViewTag holder kept as the view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.lorrofen.ecarelink.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.dataobjects.Shop;

import java.util.ArrayList;

/**
 * The list is kept by reference, so changes made to it elsewhere appear after
 * notifyDataSetChanged. The layout must contain the id_shop_value, id_address_value and
 * id_tel_value text views.
 */
public class ShopAdapter<S extends Shop> extends BaseAdapter{
	private LayoutInflater mInflater;
	private ArrayList<S> mShops;
	private int mLayoutID;

	public ShopAdapter(Context context,int LayoutID,ArrayList<S> shops) {
		mInflater = LayoutInflater.from(context);
		mShops = shops;
		mLayoutID = LayoutID;
	}
	
	public ShopAdapter(LayoutInflater inflater,int LayoutID,ArrayList<S> shops) {
		mInflater = inflater;
		mShops = shops;
		mLayoutID = LayoutID;
	}

	@Override
	public int getCount() {
		return mShops.size();
	}

	@Override
	public Shop getItem(int pos) {
		return mShops.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as the ID, so an item's ID changes when items before it are
		// added or removed.
		return pos;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewTag viewTag;
		if (view == null) {
			view = mInflater.inflate(mLayoutID, null);			
			TextView shopname = (TextView) view.findViewById(R.id.id_shop_value);
			TextView shopaddress = (TextView) view.findViewById(R.id.id_address_value);
			TextView shoptel = (TextView) view.findViewById(R.id.id_tel_value);
			
			viewTag = new ViewTag(shopname, shopaddress, shoptel);
			view.setTag(viewTag);
		} else {
			viewTag = (ViewTag) view.getTag();			
		}
		Shop shop = mShops.get(position);
		viewTag.mShopName.setText(shop.getShopName());
		viewTag.mShopAddress.setText(shop.getShopAddress());
		viewTag.mShopTel.setText(shop.getShopTel());
		return view;
	}
	
	class ViewTag {
		TextView mShopName;
		TextView mShopAddress;
		TextView mShopTel;
		
		public ViewTag(TextView shopname, TextView shopaddress, TextView shoptel) {
			this.mShopName = shopname;
			this.mShopAddress = shopaddress;
			this.mShopTel = shoptel;
		}
	}
}
