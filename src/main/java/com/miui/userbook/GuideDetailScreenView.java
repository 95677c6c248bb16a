/*
 * Wraps the base ScreenView so that a registered listener hears about each move to a different
 * screen index. It reports the old and new index just before the base class performs the switch.
 */
package com.miui.userbook;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.userbook.widget.ScreenView;

public class GuideDetailScreenView extends ScreenView {

    public interface onScreenChangedListener {
        public void onScreenChanged(int oldScreen, int newScreen);
    }

    private onScreenChangedListener mOnScreenChangedListener;

    public GuideDetailScreenView(Context context) {
        super(context);
    }

    public GuideDetailScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideDetailScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScreenChangedListener(onScreenChangedListener listener) {
        mOnScreenChangedListener = listener;
    }

    @Override
    protected void setCurrentScreenInner(int index) {
        // The listener runs before the super call, so mCurrentScreen still holds the old index
        // here. Setting the same index again raises no callback.
        if (mOnScreenChangedListener != null && index != mCurrentScreen) {
            mOnScreenChangedListener.onScreenChanged(mCurrentScreen, index);
        }
        super.setCurrentScreenInner(index);
    }
}
