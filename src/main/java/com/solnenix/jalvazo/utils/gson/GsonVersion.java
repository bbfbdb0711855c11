package com.solnenix.jalvazo.utils.gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Retained at runtime so that it can be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GsonVersion {

    public int value();
}
