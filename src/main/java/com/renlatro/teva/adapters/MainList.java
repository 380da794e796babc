/*
 * Holds the data for one row drawn by MainAdapter: a thumbnail bitmap, a category name and the
 * category number kept as text. Each field has a plain getter and setter with no checks, so null
 * values reach the row views unchanged.
 */
package com.renlatro.teva.adapters;

import android.graphics.Bitmap;

// single entry in main list
public class MainList {
	private Bitmap mBitmap;
	private String mCategory;
	private String mCategoryNo;

	public MainList(Bitmap bitmap, String category, String no) {
		this.mBitmap = bitmap;
		this.mCategory = category;
		this.mCategoryNo = no;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return this.mBitmap;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getCategory() {
		return this.mCategory;
	}
	
	public void setNo(String no) {
		this.mCategoryNo = no;
	}

	public String getNo() {
		return this.mCategoryNo;
	}

}
