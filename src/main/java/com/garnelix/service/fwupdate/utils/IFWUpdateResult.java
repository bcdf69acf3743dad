package com.garnelix.service.fwupdate.utils;

import androidx.annotation.Nullable;

/**
 * Interface for raw FW Update results.
 * @param <E> Enum that denotes possible results for particular use case
 * @param <T> Class of the possible result data
 */
public interface IFWUpdateResult<E extends Enum<E>,T> {
    /**
     * Result code.
     * @return Result code.
     */
    E getCode();

    /**
     * Result value.
     * @return Result value.
     */
    T getValue();

    /**
     * Result message.
     * @return Result message, if any.
     */
    @Nullable
    String getMessage();
}
