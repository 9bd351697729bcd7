package com.obterex.sdk.proguardkeep;

/**
 * Marker for the public SDK classes that obfuscation keeps by name.
 */
public interface Proguard {
}
