package com.solnenix.jalvazo.client.facebook;

/**
 * Empty abstract class; no fields, constructors or methods are declared.
 */
public abstract class GraphRecord {
}
