/* Stand-in for appcompat's MenuBuilder: its items, and the calls compat.ToolbarMenuPresenter makes. */
package menu;

import java.util.ArrayList;

public class MenuBuilder {
    /** The menu's items. */
    public final ArrayList<MenuItemImpl> f = new ArrayList<>();

    public MenuItemImpl getItem(int index) {
        return f.get(index);
    }

    /** Collapses the item's action view. */
    public boolean d(MenuItemImpl item) {
        if (!item.B) return false;
        item.B = false;
        o(false);
        return true;
    }

    /** The items changed; this stand-in has no views of its own to refresh. */
    public void o(boolean structureChanged) {
    }
}
