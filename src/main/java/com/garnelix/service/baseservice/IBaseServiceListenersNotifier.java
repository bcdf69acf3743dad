/*
 * Callbacks a base service exposes for broadcasting reboot requests and stop-all-services requests
 * to its registered binder listeners.
 */
package com.garnelix.service.baseservice;

import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;

public interface IBaseServiceListenersNotifier {
    void onRebootRequired(RebootReason rebootReason, boolean isFullReboot, long postponeMillis, long delayMillis);
    void onStopAllServices(ServicesStopReason servicesStopReason, ICompletionCallback stopServicesCompletionCallback);
}
