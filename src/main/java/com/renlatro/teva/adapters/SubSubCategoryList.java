/*
 * Holds one row for SubSubCategoryAdapter: a name and a mileage kept as text, both with unchecked
 * getters and setters.
 */
package com.renlatro.teva.adapters;

public class SubSubCategoryList {
	private String mName, mMiles;

	public SubSubCategoryList(String name, String miles) {
		this.mName = name;
		this.mMiles = miles;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getName() {
		return this.mName;
	}

	public void setMiles(String miles) {
		this.mMiles = miles;
	}

	public String getMiles() {
		return this.mMiles;
	}

}
