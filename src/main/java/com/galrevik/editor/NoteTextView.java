package com.galrevik.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/** The editor's text view: after each draw it tells its listener the height of its laid-out text. */
public class NoteTextView extends TextView {

    public interface OnDrawListener {
        void onDrawEnd(int lastHeight);

        void onScroll(int offHeight);
    }

    private OnDrawListener mOnDrawListener;

    public NoteTextView(Context context) {
        super(context);
    }

    public NoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOnDrawListener != null) {
            Layout layout = getLayout();
            int height = layout == null ? 0 : layout.getHeight();
            // onScroll first: onDrawEnd sets the scroll state back to normal.
            mOnDrawListener.onScroll(height);
            mOnDrawListener.onDrawEnd(height);
        }
    }
}
