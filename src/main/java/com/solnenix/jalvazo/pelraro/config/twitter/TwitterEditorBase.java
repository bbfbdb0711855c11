/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.twitter;

public abstract class TwitterEditorBase {
}
