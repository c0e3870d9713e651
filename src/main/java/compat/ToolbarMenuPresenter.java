package compat;

import android.content.Context;
import android.view.Gravity;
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
    public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {}

    @Override
    public final void updateMenuView() {
        if (this.expandedItem != null) {
            MenuBuilder menu = this.menu;
            if (menu != null) {
                int count = menu.items.size();
                for (int i = 0; i < count; i++) {
                    if (this.menu.getItem(i) == this.expandedItem) return;
                }
            }
            this.collapseItemActionView(this.expandedItem);
        }
    }

    @Override
    public final boolean collapseItemActionView(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.removeView(toolbar.expandedActionView);
        toolbar.removeView(toolbar.collapseButtonView);
        toolbar.expandedActionView = null;
        ArrayList<View> hiddenViews = toolbar.hiddenViews;
        for (int i = hiddenViews.size() - 1; i >= 0; --i) {
            toolbar.addView(hiddenViews.get(i));
        }
        hiddenViews.clear();
        this.expandedItem = null;
        toolbar.requestLayout();
        item.actionViewExpanded = false;
        item.menu.onItemsChanged(false);
        toolbar.updateBackInvokedCallbackState();
        return true;
    }

    @Override
    public final void initForMenu(Context context, MenuBuilder menu) {
        MenuBuilder oldMenu = this.menu;
        if (oldMenu != null) {
            MenuItemImpl expandedItem = this.expandedItem;
            if (expandedItem != null) oldMenu.collapseItemActionView(expandedItem);
        }
        this.menu = menu;
    }

    @Override
    public final boolean flagActionItems() {
        return false;
    }

    @Override
    public final boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        return false;
    }

    // Shows the item's action view in the toolbar and hides the other children
    @Override
    public final boolean expandItemActionView(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.ensureCollapseButtonView();
        ViewParent parent = toolbar.collapseButtonView.getParent();
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(toolbar.collapseButtonView);
            toolbar.addView(toolbar.collapseButtonView);
        }
        View actionView = item.actionView;
        toolbar.expandedActionView = actionView;
        this.expandedItem = item;
        parent = actionView.getParent();
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(toolbar.expandedActionView);
            }
            ToolbarLayoutParams layoutParams = Toolbar.defaultLayoutParams();
            layoutParams.gravity = (toolbar.buttonGravity & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.START;
            layoutParams.viewType = 2;
            toolbar.expandedActionView.setLayoutParams(layoutParams);
            toolbar.addView(toolbar.expandedActionView);
        }
        for (int i = toolbar.getChildCount() - 1; i >= 0; --i) {
            View child = toolbar.getChildAt(i);
            if (((ToolbarLayoutParams) child.getLayoutParams()).viewType != 2 && child != toolbar.menuView) {
                // Hides every other view so that the expanded view shows
                toolbar.removeViewAt(i);
                toolbar.hiddenViews.add(child);
            }
        }
        toolbar.requestLayout();
        item.actionViewExpanded = true;
        item.menu.onItemsChanged(false);
        toolbar.updateBackInvokedCallbackState();
        return true;
    }
}
