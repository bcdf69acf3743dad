/*
 * Callback through which an update engine delivers each progress or final result.
 */
package com.garnelix.service.fwupdate.engine;

import androidx.annotation.NonNull;

public interface ILogiUpdateEngineListener {

    void onResult(@NonNull LogiUpdateEngineResult result);

}
