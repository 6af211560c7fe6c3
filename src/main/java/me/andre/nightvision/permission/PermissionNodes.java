/*
 * Holds the permission node strings and thin checks of a CommandSender against them; the private
 * constructor keeps the class from being instantiated.
 */
package me.andre.nightvision.permission;

import org.bukkit.command.CommandSender;

public final class PermissionNodes {

    public static final String USE = "nightvision.use";
    public static final String ADMIN_TOGGLE = "nightvision.admin.toggle";
    public static final String ADMIN_STATUS = "nightvision.admin.status";
    public static final String ADMIN_RELOAD = "nightvision.admin.reload";
    /**
     * Has no helper here; NightVisionService checks this node directly so that night vision stays
     * on after the use permission is lost.
     */
    public static final String BYPASS_PERMISSION_LOSS = "nightvision.bypass.permissionloss";

    private PermissionNodes() {
    }

    public static boolean canUseSelf(
        final CommandSender sender
    ) {
        return sender.hasPermission(USE);
    }

    public static boolean canAdminToggle(
        final CommandSender sender
    ) {
        return sender.hasPermission(ADMIN_TOGGLE);
    }

    public static boolean canAdminStatus(
        final CommandSender sender
    ) {
        return sender.hasPermission(ADMIN_STATUS);
    }

    public static boolean canReload(
        final CommandSender sender
    ) {
        return sender.hasPermission(ADMIN_RELOAD);
    }
}
