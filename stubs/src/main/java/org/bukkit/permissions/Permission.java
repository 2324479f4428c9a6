// Stand-in for the Paper API: a registered permission with its default.
package org.bukkit.permissions;

/**
 * Holds no child permissions, unlike Bukkit's Permission.
 */
public class Permission {

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public PermissionDefault getDefault() { return defaultValue; }
}
