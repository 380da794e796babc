/*
 * Holds one parks row for ParksAdapter: a bitmap and its caption text, each with an unchecked
 * getter and setter.
 */
package com.renlatro.teva.adapters;

import android.graphics.Bitmap;

public class ParksList {
	private Bitmap mBitmap;
	private String mPark;

	public ParksList(Bitmap bitmap, String text) {
		this.mBitmap = bitmap;
		this.mPark = text;
	}

	public void setParkBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public Bitmap getParkBitmap() {
		return this.mBitmap;
	}

	public void setParkText(String text) {
		this.mPark = text;
	}

	public String getParkText() {
		return this.mPark;
	}

}
