/* Stand-in for the host's MovementControllerType enum (stubs/, not the real server): how a mounted entity is steered. */
package com.hypixel.hytale.protocol;

public enum MovementControllerType {
    Default,
    BlockMount
}
