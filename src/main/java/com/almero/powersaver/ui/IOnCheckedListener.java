/*
 * Adapter callback carrying the position of a row whose check state changed.
 */
package com.almero.powersaver.ui;

public interface IOnCheckedListener {
	void onCheckedListener(int position);
}
