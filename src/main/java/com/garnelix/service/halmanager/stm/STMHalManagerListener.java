package com.garnelix.service.halmanager.stm;

/**
 * Every method is a no-op by default, so implementers override only what they need. Calls run on
 * the HAL callback thread while the manager's lock is held, so slow work here blocks the manager's
 * other calls.
 */
public interface STMHalManagerListener {
    /**
     * Override to receive the load progress report.
     *
     * @param device   the target device.
     * @param event    the update status.
     * @param progress the update progress.
     */
    default void onUpdate(int device, int event, float progress) {
    }

    /**
     * Override to receive USB plugged state.
     *
     * @param plugged true if USB is plugged else false.
     */
    default void onUsbPluggedChanged(boolean plugged) {
    }

    /**
     * Receive OQC OOB tool trigger callback.
     *
     * @param triggered true if the OQC OOB tool is triggered else false
     */
    default void onOqcOobToolTriggered(boolean triggered) {
    }

    /**
     * Receive STM died callback.
     */
    default void onServiceDied() {
    }
}
