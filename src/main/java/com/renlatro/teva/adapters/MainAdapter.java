/*
 * Supplies rows for a list widget from a list of MainList entries. Each row shows a thumbnail
 * bitmap, the category text, its number and a fixed "Listings" label. The widget calls getCount to
 * size itself and getView for each visible position. getView reuses the recycled row view when one
 * is passed and inflates main_list_row only otherwise. It then reapplies the typefaces and every
 * field each time, so a reused row never shows a previous entry's text or image.
 */
package com.renlatro.teva.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlatro.teva.R;

import java.util.List;

public class MainAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Kept by reference, so getCount and getItem read the caller's list as it is at the time of
	 * each call.
	 */
	private List<MainList> mMainList;

	public MainAdapter(Context context, List<MainList> list) {
		this.mContext = context;
		this.mMainList = list;
	}

	@Override
	public int getCount() {
		return mMainList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMainList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MainList entry = mMainList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.main_list_row, null);
		}
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		// Both typefaces are loaded from the app's assets on every getView call, one for the bold
		// fields and one for the label.
		Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(), fontPath_bold);

		String fontPath_normal = "fonts/ufonts.com_univers.ttf";
		Typeface tf_normal = Typeface.createFromAsset(mContext.getAssets(), fontPath_normal);
		
		TextView tv_catname = (TextView) convertView.findViewById(R.id.mainlist_tv_name);
		TextView tv_catno = (TextView) convertView.findViewById(R.id.mainlist_tv_number);
		TextView tv_listing = (TextView) convertView.findViewById(R.id.mainlist_tv_listing);
		ImageView iv_thumb = (ImageView) convertView.findViewById(R.id.mainlist_iv_thumb);

		tv_catname.setTypeface(tf_bold);
		tv_catno.setTypeface(tf_bold);
		tv_listing.setTypeface(tf_normal);
		
		iv_thumb.setImageBitmap(entry.getBitmap());
		tv_catname.setText(entry.getCategory());
		tv_catno.setText(entry.getNo());
		tv_listing.setText("Listings");

		
		return convertView;
	}

}
