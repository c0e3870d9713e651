/*
 * Stand-in for appcompat's Toolbar: a plain FrameLayout with only the members that
 * compat.ToolbarMenuPresenter uses. Every child gets ToolbarLayoutParams.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import compat.ToolbarLayoutParams;

import java.util.ArrayList;

public class Toolbar extends FrameLayout {
    /** The collapse button shown while an action view is expanded. */
    public View collapseButtonView;
    /** The expanded action view, or null. */
    public View expandedActionView;
    /** The menu view, which stays while an action view is expanded. */
    public View menuView;
    /** Children hidden while an action view is expanded. */
    public final ArrayList<View> hiddenViews = new ArrayList<>();
    /** Gravity of the toolbar's buttons. */
    public int buttonGravity = Gravity.CENTER_VERTICAL;

    public Toolbar(Context context) {
        super(context);
    }

    /** Makes the collapse button when there is none yet. */
    public void ensureCollapseButtonView() {
        if (collapseButtonView == null) {
            // This button has no icon and no click listener, unlike appcompat's, which collapses
            // the expanded action view when clicked.
            collapseButtonView = new ImageButton(getContext());
            collapseButtonView.setContentDescription("Collapse");
            ToolbarLayoutParams params = defaultLayoutParams();
            params.gravity = Gravity.START | (buttonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            params.viewType = 2;
            collapseButtonView.setLayoutParams(params);
        }
    }

    /** Refreshes the back callback that collapses the view; this stand-in has none. */
    public void updateBackInvokedCallbackState() {
    }

    public static ToolbarLayoutParams defaultLayoutParams() {
        return new ToolbarLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return defaultLayoutParams();
    }

    @Override
    protected FrameLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new ToolbarLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof ToolbarLayoutParams;
    }
}
