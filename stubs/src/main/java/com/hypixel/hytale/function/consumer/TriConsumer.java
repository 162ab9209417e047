/* Stand-in for the host's TriConsumer type (stubs/, not the real server): a three-argument consumer. */
package com.hypixel.hytale.function.consumer;

@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
