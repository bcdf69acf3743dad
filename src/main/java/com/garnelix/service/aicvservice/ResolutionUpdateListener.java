/*
 * Callback through which a resolution provider reports the mainstream resolution to use.
 */
package com.garnelix.service.aicvservice;

import androidx.annotation.NonNull;

interface ResolutionUpdateListener {

    void onResolutionUpdated(@NonNull Resolution resolution);
}
