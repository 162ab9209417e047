/* Stand-in for the host's ComponentAccessor (stubs/, not the real server): read/write access to components. */
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {
    <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);

    <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component);

    ECS getExternalData();
}
