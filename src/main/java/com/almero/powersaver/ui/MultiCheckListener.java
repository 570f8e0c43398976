/*
 * Turns list touches into check requests. A down press records the row under the finger, and any
 * scroll start marks the gesture. A lift on that same row with no scroll in between hands the
 * position to the adapter. onChangedCheckState then copies a row's new state into the list and
 * into the row's checkbox.
 */
package com.almero.powersaver.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.almero.powersaver.R;

/**
 * Touch and scroll listener of the list, and check-state listener of the adapter. A tap on a row
 * flips it through the adapter; a touch that scrolls the list flips nothing.
 */
public class MultiCheckListener implements View.OnTouchListener, AbsListView.OnScrollListener {

	private ListView mListView;
	private MultiCheckAdapter mAdapter;
	private int mDownPosition = ListView.INVALID_POSITION;
	/**
	 * Set by any non-idle scroll state and cleared only by the next down press.
	 */
	private boolean mScrolled = false;

	public MultiCheckListener(Context context, ListView listView, MultiCheckAdapter adapter) {
		mListView = listView;
		mAdapter = adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownPosition = position;
				mScrolled = false;
				break;
			case MotionEvent.ACTION_UP:
				// Nothing matches a lift on another row, a lift between rows or a lift with no
				// recorded press.
				if (!mScrolled && position != ListView.INVALID_POSITION && position == mDownPosition) {
					mAdapter.setChecked(position, true);
				}
				mDownPosition = ListView.INVALID_POSITION;
				break;
		}
		// Returning false leaves the event to the list, so the list still scrolls.
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			mScrolled = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void setItemChecked(int position, boolean checked) {
		mListView.setItemChecked(position, checked);
	}

	public void onChangedCheckState(int position, boolean checked) {
		setItemChecked(position, checked);
		// getChildAt counts visible children only, so a row off screen gives null and only its
		// list state is set.
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		if (row != null) {
			((CheckBox) row.findViewById(R.id.checkbox_view)).setChecked(checked);
		}
	}
}
