package com.almero.powersaver.util;

/**
 * One app row: its label, package name, uid and whether it is marked in preferences.
 */
public class Data {
	public String label;
	public String pkgName;
	public int uid;
	private boolean checked;

	public Data(String label, String pkgName, int uid, boolean checked) {
		this.label = label;
		this.pkgName = pkgName;
		this.uid = uid;
		this.checked = checked;
	}

	public String getLabel() {
		return label;
	}

	public boolean isChecked() {
		return checked;
	}
}
