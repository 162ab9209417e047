/* Stand-in for the host's AllWorldsLoadedEvent (stubs/, not the real server): every world of the start has loaded. */
package com.hypixel.hytale.server.core.universe.world.events;

public class AllWorldsLoadedEvent {
}
