/*
 * Binds SubSubCategoryList entries to sub_sub_list_row rows, each showing a name and a mileage in
 * the bold asset typeface. getView reuses the recycled row when one is passed and inflates a new
 * one otherwise. Typeface and text are applied on every call, so a reused row always reflects the
 * entry at its position.
 */
package com.renlatro.teva.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlatro.teva.R;

import java.util.List;

public class SubSubCategoryAdapter extends BaseAdapter {
	private Context mContext;
	private List<SubSubCategoryList> mSubSubCatList;

	public SubSubCategoryAdapter(Context context, List<SubSubCategoryList> list) {
		this.mContext = context;
		this.mSubSubCatList = list;
	}

	@Override
	public int getCount() {
		return mSubSubCatList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSubSubCatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SubSubCategoryList entry = mSubSubCatList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sub_sub_list_row, null);
		}
		String fontPath = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), fontPath);
		
		TextView tv_name = (TextView) convertView.findViewById(R.id.subsublist_name);
		TextView tv_miles = (TextView) convertView.findViewById(R.id.subsublist_miles);
		
		tv_name.setTypeface(tf);
		tv_miles.setTypeface(tf);
		
		tv_name.setText(entry.getName());
		// Mileage is already text, so "7" shows as "7 miles". A null mileage becomes "null miles"
		// through String.valueOf(Object).
		tv_miles.setText(String.valueOf(entry.getMiles()) + " miles");

		
		return convertView;
	}

}
