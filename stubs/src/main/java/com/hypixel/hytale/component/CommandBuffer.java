/* Stand-in for the host's CommandBuffer (stubs/, not the real server): reads entity state during a system run. */
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> {
    public Archetype<ECS> getArchetype(Ref<ECS> ref) {
        return ref.getStore().getArchetype(ref);
    }
}
