/*
 * Wraps a single sub-category name for SubCategoryAdapter, with an unchecked getter and setter.
 */
package com.renlatro.teva.adapters;

public class SubCategoryList {
	private String mSubCat;

	public SubCategoryList(String subcat) {
		this.mSubCat = subcat;
	}

	public void setSubCategory(String subcat) {
		this.mSubCat = subcat;
	}

	public String getSubCategory() {
		return this.mSubCat;
	}

}
