/* Stand-in for appcompat's MenuPresenter: the calls compat.ToolbarMenuPresenter implements. */
package menu;

import android.content.Context;

public interface MenuPresenter {
    /** The menu closes. */
    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    /** The menu's items changed. */
    void updateMenuView();

    /** Collapses the item's action view. */
    boolean collapseItemActionView(MenuItemImpl item);

    /** Takes the menu to present. */
    void initForMenu(Context context, MenuBuilder menu);

    /** Whether the presenter lays out action items itself. */
    boolean flagActionItems();

    /** A sub-menu opens. */
    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    /** Expands the item's action view. */
    boolean expandItemActionView(MenuItemImpl item);
}
