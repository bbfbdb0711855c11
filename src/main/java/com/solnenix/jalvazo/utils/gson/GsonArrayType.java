/*
 * Runtime annotation giving the element type of a list field (one class) or of a map field (two
 * classes, with the value type second).
 */
package com.solnenix.jalvazo.utils.gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GsonArrayType {

    public Class [] value();
}
