/*
 * Decides who may run admin commands and who may edit gates. Command senders are checked through
 * their own permission method, while player references go through the global permissions module.
 * Gate edits combine the admin check with gate ownership and the configured edit mode. Any
 * exception thrown during a permission lookup becomes a denial instead of propagating.
 */
package com.zensavia.stargate;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.zensavia.stargate.gate.Gate;

/**
 * Permission checks for Stargate commands. The single permission node
 * {@value #ADMIN} grants access to every Stargate admin command.
 *
 * <p>Senders that are not players (e.g. the console) are treated as admins
 * by {@link #isAdmin(CommandSender)}.
 */
public final class Perms {

    public static final String ADMIN = "stargate.admin";

    private Perms() {}

    /**
     * True if {@code sender} has the admin permission, or is not a player
     * (e.g. the console). Returns false for {@code null} or if the check
     * fails. Use {@link #isAdmin(PlayerRef)} for player-bound entities.
     */
    public static boolean isAdmin(CommandSender sender) {
        if (sender == null) return false;
        // Non-player senders never reach the node lookup, so console commands always pass.
        if (!(sender instanceof Player)) return true;
        try {
            return sender.hasPermission(ADMIN);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True if {@code player} holds the admin permission. Returns false for
     * {@code null} or if the permission module is unavailable.
     */
    public static boolean isAdmin(PlayerRef player) {
        if (player == null) return false;
        try {
            return PermissionsModule.get().hasPermission(player.getUuid(), ADMIN);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True if {@code player} is permitted to edit {@code gate} under the
     * configured edit mode. Always true for admins.
     * Unowned gates are reserved for admins — under {@code ALL}/{@code OWN}
     * a non-admin can't touch them.
     */
    public static boolean canEdit(PlayerRef player, Gate gate) {
        if (player == null || gate == null) return false;
        // Admins are tested first, so they bypass both the ownership test and the edit mode.
        if (isAdmin(player)) return true;
        if (!gate.hasOwner()) return false;
        // Switch over the edit mode. For example, under OWN a non-admin editing an owned gate
        // passes only if isOwnedBy matches their UUID or username.
        return switch (StargatePlugin.settings().getEditMode()) {
            case NONE -> false;
            case OWN -> gate.isOwnedBy(player.getUuid(), player.getUsername());
            case ALL -> true;
        };
    }
}
