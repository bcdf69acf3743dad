/*
 * An empty Binder-backed listener: subclasses override only the callbacks they need, and an
 * instance can be registered with the PTZF service as is.
 */
package com.garnelix.service.ptzfservice;

import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;

public class PtzfServiceListenerStub extends IPtzfServiceListener.Stub {
    @Override
    public void onUpdate(PtzfData motion) {
    }

    @Override
    public void onPtzPositionUpdate(PtzfInput ptzPosition) {
    }
}
