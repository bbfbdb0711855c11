/*
 * Empty abstract class in the same package, also declaring no members.
 */
package com.solnenix.jalvazo.pelraro.config.weather;

public abstract class WeatherConfigSupport {
}
