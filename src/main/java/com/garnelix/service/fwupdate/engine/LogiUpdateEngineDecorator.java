/*
 * Pairs one ILogiUpdateEngine with a subsystem tag and a destination string, so callers can run
 * version, availability and update calls without passing the destination. Several decorators may
 * wrap the same engine with different destinations, as cloneForNewDestination does. init and stop
 * still act on that whole shared engine. Each call forwards its arguments unchanged, and the class
 * holds no state besides its three fields.
 */
package com.garnelix.service.fwupdate.engine;

import androidx.annotation.NonNull;

import com.garnelix.service.models.update.FWUpdateSubsystem;

/**
 * A small helper decorator for ILogiUpdateEngine.
 * It extracts subsystem type and destination name (for STM-based devices) from ILogiUpdateEngine.
 * It allows to use the same ILogiUpdateEngine for several similar subsystems (e.g. STMHK and STMPT).
 */
public class LogiUpdateEngineDecorator {
    private final ILogiUpdateEngine mEngine;
    private String mDestination = "default";
    private final FWUpdateSubsystem mSubsystem;

    public static LogiUpdateEngineDecorator create(FWUpdateSubsystem subsystem, ILogiUpdateEngine engine) {
        return new LogiUpdateEngineDecorator(subsystem, engine, null);
    }

    public static LogiUpdateEngineDecorator create(FWUpdateSubsystem subsystem, ILogiUpdateEngine engine, String destination) {
        return new LogiUpdateEngineDecorator(subsystem, engine, destination);
    }

    public static LogiUpdateEngineDecorator cloneForNewDestination(LogiUpdateEngineDecorator proto, String destination) {
        return new LogiUpdateEngineDecorator(proto.mSubsystem, proto.mEngine, destination);
    }

    /**
     * Always overwrites the "default" initializer, so the two-argument create leaves the
     * destination null and the engine receives null as its destination.
     */
    private LogiUpdateEngineDecorator(FWUpdateSubsystem subsystem, ILogiUpdateEngine engine, String destination) {
        mSubsystem = subsystem;
        mEngine = engine;
        mDestination = destination;
    }

    public boolean init() {
        return mEngine.init();
    }

    public boolean applyPayload(String filePath, ILogiUpdateEngineListener listener) {
        return mEngine.applyPayload(mDestination, filePath, listener);
    }

    public String getVersion() {
        return mEngine.getVersion(mDestination);
    }

    public String getHwVersion() {
        return mEngine.getHwVersion(mDestination);
    }

    public boolean isAvailable() {
        return mEngine.isAvailable(mDestination);
    }

    public void stop() {
        mEngine.stop();
    }

    public FWUpdateSubsystem getSubsystem() {
        return mSubsystem;
    }

    /**
     * Bypasses the bound destination, so any destination of the shared engine can be queried.
     */
    public String getVersion(String destination) {
        return mEngine.getVersion(destination);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + " for " + mSubsystem.name();
    }
}
