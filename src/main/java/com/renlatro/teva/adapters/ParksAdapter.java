/*
 * Feeds ParksList entries into a list widget, with each row in the parks_list_row layout showing
 * one park's text and bitmap. getView inflates a new row only when convertView is null. Otherwise
 * it reuses the recycled one. In both cases it reapplies the bold typeface and the entry's text
 * and image, so recycled rows always show the current entry.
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

public class ParksAdapter extends BaseAdapter {
	private Context mContext;
	private List<ParksList> mParksList;

	public ParksAdapter(Context context, List<ParksList> list) {
		this.mContext = context;
		this.mParksList = list;
	}

	@Override
	public int getCount() {
		return mParksList.size();
	}

	@Override
	public Object getItem(int position) {
		return mParksList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ParksList entry = mParksList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.parks_list_row, null);
		}
		String fontPath = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		// Loaded from assets afresh on each getView call.
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), fontPath);
		
		TextView tv_text = (TextView) convertView.findViewById(R.id.parklist_text);
		ImageView iv_image = (ImageView) convertView.findViewById(R.id.parklist_image);
		
		tv_text.setTypeface(tf);
		
		tv_text.setText(entry.getParkText());
		iv_image.setImageBitmap(entry.getParkBitmap());

		
		return convertView;
	}

}
