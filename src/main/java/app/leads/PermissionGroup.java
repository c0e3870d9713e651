package app.leads;

// One labelled group of permissions shown on the permission screen.
public final class PermissionGroup {

    /**
     * Checked and requested one by one; the array is stored as passed.
     */
    public final String[] permissions;
    public final String key;
    public final String label;
    public final String description;

    public PermissionGroup(String key, String label, String description, String... permissions) {
        this.key = key;
        this.label = label;
        this.description = description;
        this.permissions = permissions;
    }
}
