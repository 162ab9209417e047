/* Stand-in for the host's CommandBuffer (stubs/, not the real server): reads entity state during a system run. */
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> {
    private final Store<ECS> store;

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) {
        return ref.getStore().getArchetype(ref);
    }
}
