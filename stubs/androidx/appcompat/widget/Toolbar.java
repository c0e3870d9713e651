/*
 * Stand-in for appcompat's Toolbar: a plain FrameLayout with only the members that
 * compat.ToolbarMenuPresenter uses, under the names it uses. Every child gets ToolbarLayoutParams.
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
    public View h;
    /** The expanded action view, or null. */
    public View i_3;
    /** The menu view, which stays while an action view is expanded. */
    public View a_3;
    /** Children hidden while an action view is expanded. */
    public final ArrayList<View> E = new ArrayList<>();
    /** Gravity of the toolbar's buttons. */
    public int n = Gravity.CENTER_VERTICAL;

    public Toolbar(Context context) {
        super(context);
    }

    /** Makes the collapse button when there is none yet. */
    public void c() {
        if (h == null) {
            h = new ImageButton(getContext());
            h.setContentDescription("Collapse");
            ToolbarLayoutParams params = g();
            params.gravity = Gravity.START | (n & Gravity.VERTICAL_GRAVITY_MASK);
            params.viewType = 2;
            h.setLayoutParams(params);
        }
    }

    /** Refreshes what depends on the collapse state; this stand-in has nothing that does. */
    public void r() {
    }

    public static ToolbarLayoutParams g() {
        return new ToolbarLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return g();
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
