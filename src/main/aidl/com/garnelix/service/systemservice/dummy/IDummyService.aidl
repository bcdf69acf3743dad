package com.garnelix.service.systemservice.dummy;

interface IDummyService {
    void hang();
    void hangLoop();
    void crash();
    void throwException();
    void simpleCall();
    void setDummyValue(int value);
    int getDummyValue();
    void callReboot();
}
