/*
 * Turns per-subsystem update callbacks into one overall percentage. Each subsystem in the job list
 * gets a fixed weight, and the amendment is one over the sum of those weights, so a subsystem's
 * share of the whole is its weight divided by that sum. A finished subsystem, whether it succeeded
 * or failed, adds its rounded share to a running total. The subsystem still running adds its
 * progress fraction times its share. Indices passed in follow the order of the job list given to
 * the constructor.
 */
package com.garnelix.service.fwupdate;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.UpdateState;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.List;
import java.util.stream.Collectors;

public class FWUpdateProgress {
    private static final String TAG = "Logi_FWUPDS_" + FWUpdateProgress.class.getSimpleName();
    private final static Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private static final float PROGRESS_NECESSARILY_TO_LOG = 0.99f;
    private static final float PROGRESS_MIN_DELTA_TO_LOG = 0.05f;

    private final List<FWUpdateSubsystem> mSubsystems;
    private final Double mAmendment;
    private int mTotalPercentage;
    private int mSubsystemPercentage;
    private float mLastTrackedProgress;

    enum UpdateProgressWeights {
        ANDROID(438),
        AUDIO(340),
        APPLICATION(180),
        STM(10);

        final int mWeight;

        UpdateProgressWeights(int weight) {
            this.mWeight = weight;
        }

        /**
         * Any subsystem not listed falls back to a weight of 1, and all three STM variants share
         * one weight.
         */
        public static double getSubsystemWeight(FWUpdateSubsystem subsystem) {
            switch (subsystem) {
                case Android:
                    return ANDROID.mWeight;

                case Audio:
                    return AUDIO.mWeight;

                case Application:
                    return APPLICATION.mWeight;

                case STM_HK:
                case STM_PT:
                case STM_ZF:
                    return STM.mWeight;

                default:
                    return 1;
            }
        }

    }

    public FWUpdateProgress(@NonNull List<FWUpdateJobDescription> updateDescriptions) {
        this.mSubsystems = updateDescriptions.stream()
                .map(FWUpdateJobDescription::getSubsystem)
                .collect(Collectors.toList());

        // For example, jobs Android and Audio sum to 778, so the amendment is about 0.001285, and
        // Android's share is 438/778, about 0.563, which is 56 percent.
        this.mAmendment = computeAmendment(updateDescriptions);
        Log.d(TAG, "Subsystems Amendment: " + this.mAmendment);
    }

    private Double computeAmendment(@NonNull List<FWUpdateJobDescription> updateDescriptions) {
        LOGGER.traceMethodCall("updateDescriptions", updateDescriptions);
        final int subsystems = updateDescriptions.size();
        if (subsystems == 0) {
            // An empty job list gets 1 instead of dividing by a zero sum.
            return 1d;
        } else {
            final double weightsSum = updateDescriptions.stream()
                    .mapToDouble(fwUpdateJobDescription ->
                            UpdateProgressWeights.getSubsystemWeight(fwUpdateJobDescription.getSubsystem()))
                    .sum();
            return 1 / weightsSum;
        }
    }

    public void onUpdate(int idx, UpdateState state, float progress) {
        // The index must lie within the job list, or get throws.
        final FWUpdateSubsystem subsystem = this.mSubsystems.get(idx);
        // log only for significant change, to not spam the log
        if (progress >= PROGRESS_NECESSARILY_TO_LOG ||
                progress != this.mLastTrackedProgress &&
                        Math.abs(progress - this.mLastTrackedProgress) >= PROGRESS_MIN_DELTA_TO_LOG) {
            this.mLastTrackedProgress = progress;
            LOGGER.traceMethodCall("subsystem", subsystem, "state", state, "progress", progress);
        }
        final double subsystemWeight = UpdateProgressWeights.getSubsystemWeight(subsystem);
        final double subsystemCompletePercentage = subsystemWeight * this.mAmendment;
        // States other than the three handled leave both percentages unchanged.
        switch (state) {
            case InProgress:
                // Progress is taken as a fraction; Android at 0.5 gives round(0.5 × 0.563 × 100) =
                // 28.
                this.mSubsystemPercentage = (int) Math.round(progress * subsystemCompletePercentage * 100);
                break;
            case Success:
            case Failed:
                // Each share is rounded on its own, and the cap in getPercentage bounds the sum.
                this.mTotalPercentage += Math.round(subsystemCompletePercentage * 100);
                // Cleared so the finished subsystem is not counted twice and the next one starts
                // from zero.
                this.mSubsystemPercentage = 0;
                break;
        }
    }

    @NonNull
    public String getDescription(int idx) {
        // Builds a one-based label, such as "[2/4]" for index 1 of four jobs.
        return '[' + String.valueOf(idx + 1) + '/' + String.valueOf(this.mSubsystems.size()) + ']';
    }

    @NonNull
    public String getSubsystemName(int idx) {
        // Out-of-range indices give "na" instead of throwing, unlike onUpdate.
        if (idx >= 0 && idx < mSubsystems.size()) {
            return mSubsystems.get(idx).name();
        } else {
            return "na";
        }
    }

    public int getPercentage() {
        return Math.min(this.mTotalPercentage + this.mSubsystemPercentage, 100);
    }
}
