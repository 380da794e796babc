/*
 * Binds SubCategoryList entries to sub_list_row rows, each showing a single sub-category name in
 * the bold asset typeface. getView reuses the recycled row when given and inflates one only when
 * convertView is null. It sets the typeface and text on every call, so reused rows never keep
 * stale text.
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

public class SubCategoryAdapter extends BaseAdapter {
	private Context mContext;
	private List<SubCategoryList> mSubCategoryList;

	public SubCategoryAdapter(Context context, List<SubCategoryList> list) {
		this.mContext = context;
		this.mSubCategoryList = list;
	}

	@Override
	public int getCount() {
		return mSubCategoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSubCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SubCategoryList entry = mSubCategoryList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sub_list_row, null);
		}
		String fontPath = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		// Loaded from the app's assets on every getView call.
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), fontPath);
		TextView tv_subcatname = (TextView) convertView.findViewById(R.id.sublist_text);
		
		tv_subcatname.setTypeface(tf);
		tv_subcatname.setText(entry.getSubCategory());

		
		return convertView;
	}

}
