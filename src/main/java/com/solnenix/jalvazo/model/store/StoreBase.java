/*
 * Empty abstract base type that declares no members or behaviour of its own.
 */
package com.solnenix.jalvazo.model.store;

abstract public class StoreBase {
}
