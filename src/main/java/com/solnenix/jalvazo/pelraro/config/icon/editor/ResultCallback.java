/*
 * A callback that receives one result as a map from names to values.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import java.util.Map;

public interface ResultCallback {
    void onResult(Map<String, Object> result);
}
