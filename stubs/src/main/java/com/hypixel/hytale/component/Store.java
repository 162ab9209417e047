/* Stand-in for the host's ECS Store (stubs/, not the real server): keeps the components of each Ref. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store<ECS> implements ComponentAccessor<ECS> {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new ConcurrentHashMap<>();

    public Store(ECS externalData) {
        this.externalData = externalData;
    }

    @Override
    public ECS getExternalData() {
        return externalData;
    }

    public Ref<ECS> addEntity() {
        Ref<ECS> ref = new Ref<>(this, NEXT.getAndIncrement());
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    /** Moves an entity with all its components into another store (another world). */
    public void transfer(Ref<ECS> ref, Store<ECS> target) {
        Map<ComponentType<ECS, ?>, Object> components = entities.remove(ref);
        if (components == null) return;
        target.entities.put(ref, components);
        ref.moveTo(target);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @Override
    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components != null) components.put(type, component);
    }

    public <T> boolean tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components != null && components.remove(type) != null;
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return new Archetype<>(components == null ? new HashSet<>() : new HashSet<>(components.keySet()));
    }

    /** The entities whose components match the query. */
    public List<Ref<ECS>> query(Query<ECS> query) {
        List<Ref<ECS>> out = new ArrayList<>();
        for (Ref<ECS> ref : entities.keySet()) {
            if (query.test(getArchetype(ref))) out.add(ref);
        }
        out.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
        return out;
    }
}
