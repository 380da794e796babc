/*
 * Binds SpecialList entries to special_list_row rows, showing each entry's name and its mileage
 * followed by " miles". getView reuses the recycled row when one is passed and inflates a new one
 * otherwise. Both text views get the bold asset typeface on every call before their text is set.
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

public class SpecialAdapter extends BaseAdapter {
	private Context mContext;
	private List<SpecialList> mSpecialList;

	public SpecialAdapter(Context context, List<SpecialList> list) {
		this.mContext = context;
		this.mSpecialList = list;
	}

	@Override
	public int getCount() {
		return mSpecialList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSpecialList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SpecialList entry = mSpecialList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.special_list_row, null);
		}
		String fontPath = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), fontPath);
		
		TextView tv_name = (TextView) convertView.findViewById(R.id.speciallist_name);
		TextView tv_miles = (TextView) convertView.findViewById(R.id.speciallist_miles);
		
		tv_name.setTypeface(tf);
		tv_miles.setTypeface(tf);
		
		tv_name.setText(entry.getName());
		// getMiles already returns text, so a stored "12" shows as "12 miles". A null mileage goes
		// through String.valueOf(Object) and shows as "null miles".
		tv_miles.setText(String.valueOf(entry.getMiles()) + " miles");

		
		return convertView;
	}

}
