package com.lorradex.meta;

// Data attached to a compiled class; MatchGame carries it and nothing reads it.
public @interface Metadata {
    int[] data();
}
