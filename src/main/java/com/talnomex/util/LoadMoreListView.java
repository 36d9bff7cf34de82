package com.talnomex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talnomex.conferencepef.R;

/**
 * A ListView that asks its listener for more rows when its last row comes into view, showing the
 * load_more_footer while they load, until everything is loaded.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private View footer;
	private boolean loading;
	private boolean allLoaded;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		addFooterView(footer, null, false);
		footer.setVisibility(View.GONE);
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onLoadMoreListener == null || loading || allLoaded || visibleItemCount == 0) {
			return;
		}
		// The footer is the last of totalItemCount, so the last row is in view when the footer is.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > getFooterViewsCount()) {
			loading = true;
			footer.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onLoadMoreComplete() {
		loading = false;
		footer.setVisibility(View.GONE);
	}

	public void allLoaded() {
		setAllLoaded(true);
	}

	public void setAllLoaded(boolean allLoaded) {
		this.allLoaded = allLoaded;
		if (allLoaded) {
			onLoadMoreComplete();
		}
	}
}
