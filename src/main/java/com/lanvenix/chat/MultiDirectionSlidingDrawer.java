/*
 * A layout with two children, a handle and a content view, found by resource ids read from XML
 * attributes and stacked vertically with the handle on top. Tapping the handle switches the
 * content between VISIBLE and GONE with no animation, and only opening calls the listener.
 * Measuring and layout leave the content out while it is GONE, so a closed drawer takes just the
 * handle's size.
 */
package com.lanvenix.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvenix.R;

/**
 * A drawer from layout XML: its handle (attr handle) sits on top and a tap on it shows or hides
 * its content (attr content) below. Closed, the content is GONE.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	private int handleId;
	private int contentId;
	private View handle;
	private View content;
	private boolean opened;
	private OnDrawerOpenListener openListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children are looked up only after inflation, when they exist; hiding the content
		// here makes every drawer start closed.
		handle = findViewById(handleId);
		content = findViewById(contentId);
		content.setVisibility(GONE);
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (opened) animateClose();
				else animateOpen();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		int width = handle.getMeasuredWidth();
		int height = handle.getMeasuredHeight();
		if (content.getVisibility() != GONE) {
			// The content gets the height left below the handle, with the parent's mode; for
			// example, at most 800 px minus a 60 px handle leaves 740.
			int left = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - height);
			measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(left, MeasureSpec.getMode(heightMeasureSpec)));
			width = Math.max(width, content.getMeasuredWidth());
			height += content.getMeasuredHeight();
		}
		// The summed size is fitted to what the parent's specs allow.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int h = handle.getMeasuredHeight();
		handle.layout(0, 0, handle.getMeasuredWidth(), h);
		if (content.getVisibility() != GONE) {
			// The content sits directly under the handle, flush with the left edge.
			content.layout(0, h, content.getMeasuredWidth(), h + content.getMeasuredHeight());
		}
	}

	public void animateOpen() {
		// A change of visibility to or from GONE requests a new layout, which measures again with
		// the content included.
		content.setVisibility(VISIBLE);
		opened = true;
		if (openListener != null) openListener.onDrawerOpened();
	}

	public void animateClose() {
		content.setVisibility(GONE);
		opened = false;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		openListener = listener;
	}
}
