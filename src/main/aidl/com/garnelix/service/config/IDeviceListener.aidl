package com.garnelix.service.config;

import com.garnelix.syncdatamodel.model.device.Device;

oneway interface IDeviceListener {
    void onDevice(in Device device);
}
