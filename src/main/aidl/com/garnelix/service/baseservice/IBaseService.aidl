package com.garnelix.service.baseservice;

import com.garnelix.service.baseservice.IBaseServiceListener;

interface IBaseService {
    boolean init();
    boolean start();
    void stop(boolean isFwUpdate);
    void registerListener(IBaseServiceListener listener);
    void unregisterListener(IBaseServiceListener listener);
}
