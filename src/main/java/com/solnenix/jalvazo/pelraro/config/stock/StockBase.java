/*
 * An abstract class with no fields or methods, adding no behaviour to subclasses.
 */
package com.solnenix.jalvazo.pelraro.config.stock;

public abstract class StockBase {
}
