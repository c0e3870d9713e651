/* Stand-in for appcompat's MenuPresenter under the short names compat.ToolbarMenuPresenter implements. */
package menu;

import android.content.Context;

public interface MenuPresenter {
    /** The menu closes. */
    void a(MenuBuilder menu, boolean allMenusAreClosing);

    /** The menu's items changed. */
    void b();

    /** Collapses the item's action view. */
    boolean c(MenuItemImpl item);

    /** Takes the menu to present. */
    void h(Context context, MenuBuilder menu);

    /** Whether the presenter lays out action items itself. */
    boolean i();

    /** A sub-menu opens. */
    boolean j(SubMenuBuilder subMenu);

    /** Expands the item's action view. */
    boolean l(MenuItemImpl item);
}
