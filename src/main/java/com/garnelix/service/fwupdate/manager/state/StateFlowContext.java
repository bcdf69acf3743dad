/*
 * Holds the data that the update state machine's states share, plus small holders that pair this
 * shared context with the result of one action. A context is bound to one non-null FWUpdateFlow
 * for its whole life, and each construction calls FWUpdateStatesTracker.clearCurrentStates(). The
 * setters return the same instance so a run can be configured in one chained expression. The other
 * fields are public, so any code holding the context can read or write them directly. Each nested
 * result type is created only through a static createFlowCtxHolder, which wraps the result and the
 * context together in a StateFlowCtxHolder.
 */
package com.garnelix.service.fwupdate.manager.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.internal.util.Preconditions;
import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineResult;
import com.garnelix.service.fwupdate.manager.FWDownloadTask;
import com.garnelix.service.fwupdate.manager.FWUpdateJob;
import com.garnelix.service.fwupdate.manifest.FWManifest;
import com.garnelix.service.fwupdate.utils.FWUpdateStatesTracker;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateSource;

import java.util.LinkedList;

/**
 * Medium that passes data through the Machine. This data is shared between the states.
 */
public class StateFlowContext {

    /**
     * Checked in the constructor and never reassigned, so getUpdateFlow always returns the flow
     * given at construction.
     */
    @NonNull
    private final FWUpdateFlow updateFlow;
    /**
     * Defaults to NETWORK unless setUpdateSource replaces it.
     */
    @NonNull
    public FWUpdateSource updateSource = FWUpdateSource.NETWORK;

    public String ver;
    public boolean update;      // FW update is available
    public boolean forcedUpdate;
    public boolean recoveryUpdate;
    /**
     * No setter exists for the manifest, so it is assigned directly on the public field.
     */
    public FWManifest manifest;
    public FWDownloadTask downloadTask;
    /**
     * Starts as an empty list rather than null, so callers can add jobs or check size without a
     * null check.
     */
    public LinkedList<FWUpdateJob> updateJobs = new LinkedList<>();
    /**
     * Starts at 0 through default int initialisation, which is the first element of updateJobs.
     * Nothing in this class bounds it against updateJobs.size(), so a caller must check it before
     * indexing the list.
     */
    public int curUpdateJobIdx; // Index of update job we are processing

    // Set to true when a routine check should recover an update.
    public boolean routineCheckRecover;
    /**
     * Unlike the other flags, this one is not printed by toString.
     */
    public boolean routineCheckAllowDownloading;

    // Set to true when a disaster recovery routine check should recover an update.
    public boolean disasterRoutineCheckRecover;

    /**
     * checkNotNull throws NullPointerException on a null flow before any field is set or the
     * tracker is called. The tracker call runs on every construction, not only the first.
     */
    public StateFlowContext(@NonNull final FWUpdateFlow updateFlow) {
        Preconditions.checkNotNull(updateFlow);
        this.updateFlow = updateFlow;
        FWUpdateStatesTracker.clearCurrentStates();
    }

    @NonNull
    public FWUpdateFlow getUpdateFlow() {
        return updateFlow;
    }

    /**
     * Each setter below assigns one field and returns this, e.g. new
     * StateFlowContext(flow).setVer(v).setUpdate(true).setForcedUpdate(false) yields one
     * configured context.
     */
    public StateFlowContext setVer(final String ver) {
        this.ver = ver;
        return this;
    }

    public StateFlowContext setUpdate(final boolean update) {
        this.update = update;
        return this;
    }

    public StateFlowContext setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
        return this;
    }

    public StateFlowContext setUpdateSource(@NonNull final FWUpdateSource updateSource) {
        this.updateSource = updateSource;
        return this;
    }

    public StateFlowContext setRecoveryUpdate(boolean recoveryUpdate) {
        this.recoveryUpdate = recoveryUpdate;
        return this;
    }

    public StateFlowContext setRoutineCheckRecover(boolean routineCheckRecover) {
        this.routineCheckRecover = routineCheckRecover;
        return this;
    }

    public StateFlowContext setRoutineCheckAllowDownloading(boolean routineCheckAllowDownloading) {
        this.routineCheckAllowDownloading = routineCheckAllowDownloading;
        return this;
    }

    public StateFlowContext setDisasterRoutineCheckRecover(boolean disasterRoutineCheckRecover) {
        this.disasterRoutineCheckRecover = disasterRoutineCheckRecover;
        return this;
    }

    public StateFlowContext setDownloadTask(FWDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
        return this;
    }

    /**
     * Container that holds a Flow Context and a possible result of an action which
     * can also be null. If that is so then the info is in the flow context.
     *
     * @param <T> Type the holder will hold
     */

    public static class StateFlowCtxHolder<T> {

        /**
         * The shared context travels with every result, so the receiving state gets both from one
         * object.
         */
        @NonNull
        private final StateFlowContext flowCtx;

        /**
         * Null when the action keeps its outcome in the context fields instead of returning a
         * separate value.
         */
        @Nullable
        private final T result;

        /**
         * Private, but the nested result classes can still call it because they sit in the same
         * outer class; create and the createFlowCtxHolder factories are the only entry points.
         */
        private StateFlowCtxHolder(@NonNull StateFlowContext flowCtx, @Nullable T result) {
            Preconditions.checkNotNull(flowCtx, "flowCtx");
            this.flowCtx = flowCtx;
            this.result = result;
        }

        @NonNull
        public StateFlowContext getFlowCtx() {
            return flowCtx;
        }

        @Nullable
        public T getResult() {
            return result;
        }

        /**
         * Pairs the context with a result value; the result may be null, the context may not.
         */
        public static <T> StateFlowCtxHolder<T> create(StateFlowContext ctx, T result) {
            return new StateFlowCtxHolder<>(ctx, result);
        }

        /**
         * Use when an action's outcome lives entirely in the context fields; getResult then
         * returns null.
         */
        public static <T> StateFlowCtxHolder<T> create(StateFlowContext ctx) {
            return new StateFlowCtxHolder<>(ctx, null);
        }

        @NonNull
        @Override
        public String toString() {
            // Embeds the context's own toString, so the output also shows the context's flags and
            // job index.
            return "StateFlowCtxHolder{" +
                    "flowCtx=" + flowCtx +
                    ", result=" + result +
                    '}';
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out manifest, downloadTask, updateJobs and routineCheckAllowDownloading, so a
        // logged context does not show those fields.
        return "StateFlowContext{" +
                "updateFlow=" + updateFlow +
                ", updateSource=" + updateSource +
                ", ver='" + ver + '\'' +
                ", update=" + update +
                ", forcedUpdate=" + forcedUpdate +
                ", recoveryUpdate=" + recoveryUpdate +
                ", routineCheckRecover=" + routineCheckRecover +
                ", disasterRoutineCheckRecover=" + disasterRoutineCheckRecover +
                ", curUpdateJobIdx=" + curUpdateJobIdx +
                '}';
    }

    /**
     * Result of a request for getting images, from GetImg action
     */

    public static class GetImagesResult {

        /**
         * Required: the constructor rejects null with checkNotNull.
         */
        @NonNull
        private final IOTACommunicator.ResultCode resultCode;
        /**
         * Stored as given; no range is enforced here.
         */
        private final float progress;

        private GetImagesResult(@NonNull IOTACommunicator.ResultCode resultCode, float progress) {
            Preconditions.checkNotNull(resultCode, "resultCode");
            this.resultCode = resultCode;
            this.progress = progress;
        }

        @NonNull
        public IOTACommunicator.ResultCode getResultCode() {
            return resultCode;
        }

        public float getProgress() {
            return progress;
        }

        /**
         * Builds the result and its holder in one step; a null result code throws
         * NullPointerException from the private constructor.
         */
        public static StateFlowCtxHolder<GetImagesResult> createFlowCtxHolder(StateFlowContext ctx,
                IOTACommunicator.ResultCode result, float progress) {
            return new StateFlowCtxHolder<>(ctx, new GetImagesResult(result, progress));
        }

        @NonNull
        @Override
        public String toString() {
            return "GetImagesResult{" +
                    "resultCode=" + resultCode +
                    ", progress=" + progress +
                    '}';
        }
    }

    /**
     * Result of requesting for device manifest, from GetManifest action
     */
    public static class GetManifestResult {

        @NonNull
        private final IOTACommunicator.ResultCode resultCode;

        // JSON
        @Nullable
        private final String text;

        private GetManifestResult(@NonNull IOTACommunicator.ResultCode resultCode,
                @Nullable String text) {
            Preconditions.checkNotNull(resultCode, "resultCode");
            this.resultCode = resultCode;
            this.text = text;
        }

        @NonNull
        public IOTACommunicator.ResultCode getResultCode() {
            return resultCode;
        }

        @Nullable
        public String getString() {
            return text;
        }

        /**
         * A null text is allowed, but a null code throws NullPointerException.
         */
        public static StateFlowCtxHolder<GetManifestResult> createFlowCtxHolder(
                StateFlowContext ctx, IOTACommunicator.ResultCode code, String text) {
            return new StateFlowCtxHolder<>(ctx, new GetManifestResult(code, text));
        }

        @NonNull
        @Override
        public String toString() {
            return "GetManifestResult{" +
                    "resultCode=" + resultCode +
                    ", string='" + text + '\'' +
                    '}';
        }
    }

    /**
     * Adds no data type of its own: its private constructor is never called, and the
     * FWDownloadTask itself serves as the holder's result.
     */
    public static class DownloadTaskCreateResult {

        private DownloadTaskCreateResult() {
        }

        public static StateFlowCtxHolder<FWDownloadTask> createFlowCtxHolder(
                @NonNull StateFlowContext ctx, @Nullable FWDownloadTask task) {
            // A null task is stored as the result, so getResult then returns null.
            return new StateFlowCtxHolder<>(ctx, task);
        }
    }

    /**
     * Result of progressing with one of FW jobs, from UpdateProgress action
     */
    public static class UpdateProgressResult {

        /**
         * Index of the update job this progress result refers to.
         */
        private final int taskIdx;
        @NonNull
        private final LogiUpdateEngineResult result;

        private UpdateProgressResult(int taskIdx, @NonNull LogiUpdateEngineResult result) {
            this.taskIdx = taskIdx;
            this.result = result;
        }

        public int getTaskIdx() {
            return taskIdx;
        }

        @NonNull
        public LogiUpdateEngineResult getResult() {
            return result;
        }

        /**
         * Pairs a job index with the engine's result, so a receiving state can tell which job the
         * result belongs to.
         */
        public static StateFlowCtxHolder<UpdateProgressResult> createFlowCtxHolder(
                @NonNull StateFlowContext ctx, int taskIdx, @NonNull LogiUpdateEngineResult result) {
            UpdateProgressResult resultHolder = new UpdateProgressResult(taskIdx, result);
            return new StateFlowCtxHolder<>(ctx, resultHolder);
        }

        @NonNull
        @Override
        public String toString() {
            return "UpdateProgressResult{" +
                    "taskIdx=" + taskIdx +
                    ", result=" + result +
                    '}';
        }
    }

}
