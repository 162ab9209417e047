/* Stand-in for the host's ECS Ref type (stubs/, not the real server): a handle on one entity of a Store. */
package com.hypixel.hytale.component;

public class Ref<ECS> {
    private volatile Store<ECS> store;
    private final int index;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    /** Entities are never removed here, so a ref stays valid. */
    public boolean isValid() {
        return true;
    }

    void moveTo(Store<ECS> target) {
        this.store = target;
    }
}
