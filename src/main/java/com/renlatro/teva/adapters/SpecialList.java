/*
 * Holds one row for SpecialAdapter: a name and a mileage, with the mileage stored as text rather
 * than a number, and both settable without checks.
 */
package com.renlatro.teva.adapters;

public class SpecialList {
	private String mName, mMiles;

	public SpecialList(String name, String miles) {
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
