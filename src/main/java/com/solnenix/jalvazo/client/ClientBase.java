/*
 * Empty abstract base type with no members, so it adds no behavior.
 */
package com.solnenix.jalvazo.client;

public abstract class ClientBase {}
