package com.garnelix.service.fwupdate.comm.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.utils.CancelableListener;

import java.util.concurrent.ExecutorService;

/**
 * A transport of the network communicator: sends one kind of request to the OTA side and answers
 * through the listener.
 *
 * @param <Req> request type
 * @param <Res> result type handed to the listener
 */
public interface NetOTATransport<Req, Res> {

    void setExecutor(@NonNull ExecutorService threadsExecutor);

    void cancelRequest();

    /**
     * @return the listener wrapper that receives the results, or null when the request was not
     * sent (the listener has then already been answered).
     */
    @Nullable
    CancelableListener<IOTACommunicator.ResultListener<Res>> sendRequest(@NonNull Req request,
            @NonNull IOTACommunicator.ResultListener<Res> listener);
}
