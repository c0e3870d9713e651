package compat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.Toolbar;

import menu.MenuBuilder;
import menu.MenuItemImpl;
import menu.MenuPresenter;
import menu.SubMenuBuilder;

import java.util.ArrayList;

public final class ToolbarMenuPresenter implements MenuPresenter {
    public final Toolbar toolbar;
    public MenuBuilder menu;
    public MenuItemImpl expandedItem;

    public ToolbarMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void a(MenuBuilder menu, boolean allMenusAreClosing) {}

    @Override
    public final void b() {
        if (this.expandedItem != null) {
            MenuBuilder menu = this.menu;
            if (menu != null) {
                int count = menu.f.size();
                for (int i = 0; i < count; i++) {
                    if (this.menu.getItem(i) == this.expandedItem) return;
                }
            }
            this.c(this.expandedItem);
        }
    }

    @Override
    public final boolean c(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.removeView(toolbar.i_3);
        toolbar.removeView(toolbar.h);
        toolbar.i_3 = null;
        ArrayList<View> hiddenViews = toolbar.E;
        for (int i = hiddenViews.size() - 1; i >= 0; --i) {
            toolbar.addView(hiddenViews.get(i));
        }
        hiddenViews.clear();
        this.expandedItem = null;
        toolbar.requestLayout();
        item.B = false;
        item.n.o(false);
        toolbar.r();
        return true;
    }

    @Override
    public final void h(Context context, MenuBuilder menu) {
        MenuBuilder oldMenu = this.menu;
        if (oldMenu != null) {
            MenuItemImpl expandedItem = this.expandedItem;
            if (expandedItem != null) oldMenu.d(expandedItem);
        }
        this.menu = menu;
    }

    @Override
    public final boolean i() {
        return false;
    }

    @Override
    public final boolean j(SubMenuBuilder subMenu) {
        return false;
    }

    // Shows the item's action view in the toolbar and hides the other children
    @Override
    public final boolean l(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.c();
        ViewParent parent = toolbar.h.getParent();
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(toolbar.h);
            toolbar.addView(toolbar.h);
        }
        View actionView = item.z;
        toolbar.i_3 = actionView;
        this.expandedItem = item;
        parent = actionView.getParent();
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(toolbar.i_3);
            }
            ToolbarLayoutParams layoutParams = Toolbar.g();
            layoutParams.gravity = (toolbar.n & 0x70) | 0x800003;
            layoutParams.viewType = 2;
            toolbar.i_3.setLayoutParams(layoutParams);
            toolbar.addView(toolbar.i_3);
        }
        for (int i = toolbar.getChildCount() - 1; i >= 0; --i) {
            View child = toolbar.getChildAt(i);
            if (((ToolbarLayoutParams) child.getLayoutParams()).viewType != 2 && child != toolbar.a_3) {
                //expanded画面を表示するために他のビューをすべて隠す
                toolbar.removeViewAt(i);
                toolbar.E.add(child);
            }
        }
        toolbar.requestLayout();
        item.B = true;
        item.n.o(false);
        toolbar.r();
        return true;
    }
}
