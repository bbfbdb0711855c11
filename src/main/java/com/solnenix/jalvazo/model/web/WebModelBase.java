/*
 * Declares an empty abstract base type; subclasses inherit no behaviour from it.
 */
package com.solnenix.jalvazo.model.web;

public abstract class WebModelBase {
}
