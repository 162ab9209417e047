/* Stand-in for the host's ExtraInfo type (stubs/, not the real server): context handed to codec setters and getters. */
package com.hypixel.hytale.codec;

/** Carries no data here; codecs pass the shared {@link #DEFAULT} instance. */
public class ExtraInfo {

    public static final ExtraInfo DEFAULT = new ExtraInfo();
}
