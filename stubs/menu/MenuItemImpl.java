/* Stand-in for appcompat's MenuItemImpl: its menu, its action view and whether that is expanded. */
package menu;

import android.view.View;

public class MenuItemImpl {
    /** Whether the action view is expanded. */
    public boolean B;
    /** The menu holding the item. */
    public final MenuBuilder n;
    /** The item's action view. */
    public final View z;

    public MenuItemImpl(MenuBuilder menu, View actionView) {
        this.n = menu;
        this.z = actionView;
        menu.f.add(this);
    }
}
