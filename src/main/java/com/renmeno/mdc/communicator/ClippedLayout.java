/*
 * Relative layout that, while clipping is on, limits its children's drawing to its own edges
 * stretched downward by clipHeight; setClipHeight changes that extra height and calls invalidate
 * so the new clip takes effect.
 */
package com.renmeno.mdc.communicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.RelativeLayout;

final class ClippedLayout extends RelativeLayout {
    private boolean clipEnabled = true;
    private int clipHeight;

    public ClippedLayout(Context context) {
        super(context);
    }

    /**
     * The clip is set before super.dispatchDraw so every child draws inside it; clipEnabled is
     * private, starts true and is never set false in this class.
     */
    protected final void dispatchDraw(Canvas canvas) {
        if (this.clipEnabled) {
            canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom() + this.clipHeight));
        }
        super.dispatchDraw(canvas);
    }

    public final void setClipHeight(int newHeight) {
        this.clipHeight = newHeight;
        invalidate();
    }
}
