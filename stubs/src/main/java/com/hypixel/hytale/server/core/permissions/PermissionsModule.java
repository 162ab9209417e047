/* Stand-in for the host's PermissionsModule (stubs/, not the real server): permission nodes by player UUID; an op holds every node. */
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> nodes = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String node) {
        return ops.contains(uuid) || nodes.getOrDefault(uuid, Set.of()).contains(node);
    }

    public void op(UUID uuid) {
        ops.add(uuid);
    }

    public void reset() {
        ops.clear();
        nodes.clear();
    }
}
