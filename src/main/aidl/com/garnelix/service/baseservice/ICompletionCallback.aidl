package com.garnelix.service.baseservice;

oneway interface ICompletionCallback {
    void onCompleted();
}
