/* Stand-in for appcompat's SubMenuBuilder: a menu opened from an item of another. */
package menu;

public class SubMenuBuilder extends MenuBuilder {
}
