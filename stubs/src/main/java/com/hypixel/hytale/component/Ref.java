/* Stand-in for the host's ECS Ref type (stubs/, not the real server): a handle on one entity of a Store. */
package com.hypixel.hytale.component;

public class Ref<ECS> {
    private volatile Store<ECS> store;
    private final int index;
    private volatile boolean valid = true;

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

    public boolean isValid() {
        return valid;
    }

    void moveTo(Store<ECS> target) {
        this.store = target;
    }

    void invalidate() {
        valid = false;
    }
}
