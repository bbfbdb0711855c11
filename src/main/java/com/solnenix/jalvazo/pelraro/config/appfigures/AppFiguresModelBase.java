/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

public abstract class AppFiguresModelBase {

}
