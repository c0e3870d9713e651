/* Stand-in for appcompat's MenuBuilder: its items, and the calls compat.ToolbarMenuPresenter makes. */
package menu;

import java.util.ArrayList;

public class MenuBuilder {
    /** The menu's items. */
    public final ArrayList<MenuItemImpl> items = new ArrayList<>();

    public MenuItemImpl getItem(int index) {
        return items.get(index);
    }

    /** Collapses the item's action view. */
    public boolean collapseItemActionView(MenuItemImpl item) {
        if (!item.actionViewExpanded) return false;
        // Asks no presenter to collapse, unlike appcompat.
        item.actionViewExpanded = false;
        onItemsChanged(false);
        return true;
    }

    /** The items changed; this stand-in has no views of its own to refresh. */
    public void onItemsChanged(boolean structureChanged) {
    }
}
