/*
 * Compares each height offered to onMeasure with the height laid out so far, and tells every
 * registered listener before measuring as a plain RelativeLayout. Shrinking counts as the keyboard
 * shown and growing as hidden. Listeners are only ever added and are called on the UI thread
 * during layout passes.
 */
package com.calvovan.codecon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Root layout that tells its listeners when the soft keyboard takes room (it is measured shorter
 * than it is) or gives it back (measured taller again).
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout {
	public interface IKeyboardChanged {
		public void onKeyboardShown();

		public void onKeyboardHidden();
	}

	private List<IKeyboardChanged> listeners = new ArrayList<IKeyboardChanged>();

	public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardDetectorRelativeLayout(Context context) {
		super(context);
	}

	public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
		listeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: laid out at 1000 px and offered 600, listeners hear shown. Once laid out at 600
		// and offered 1000, they hear hidden. Before the first layout getHeight is 0, so nothing
		// fires, and equal heights fire nothing.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int actual = getHeight();

		for (IKeyboardChanged listener : listeners) {
			if (height < actual)
				listener.onKeyboardShown();
			else if (actual > 0 && height > actual)
				listener.onKeyboardHidden();
		}

		// Listeners run before the real measure, while getHeight still holds the previous size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
