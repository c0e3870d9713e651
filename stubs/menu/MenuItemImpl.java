/* Stand-in for appcompat's MenuItemImpl: its menu, its action view and whether that is expanded. */
package menu;

import android.view.View;

public class MenuItemImpl {
    /** Whether the action view is expanded. */
    public boolean actionViewExpanded;
    /** The menu holding the item. */
    public final MenuBuilder menu;
    /** The item's action view. */
    public final View actionView;

    public MenuItemImpl(MenuBuilder menu, View actionView) {
        this.menu = menu;
        this.actionView = actionView;
        // Joins its menu itself, unlike appcompat.
        menu.items.add(this);
    }
}
