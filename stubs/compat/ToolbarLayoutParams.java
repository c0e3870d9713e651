/*
 * Stand-in for appcompat's Toolbar.LayoutParams: the gravity of FrameLayout's params and the
 * view type (2 marks the expanded action view and the collapse button).
 */
package compat;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ToolbarLayoutParams extends FrameLayout.LayoutParams {
    public int viewType;

    public ToolbarLayoutParams(int width, int height) {
        super(width, height);
    }

    public ToolbarLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
        if (source instanceof ToolbarLayoutParams) viewType = ((ToolbarLayoutParams) source).viewType;
    }
}
