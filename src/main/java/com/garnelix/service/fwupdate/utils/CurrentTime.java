/*
 * Wraps reading of the current date behind a replaceable interface; the default returns the system
 * calendar's current time.
 */
package com.garnelix.service.fwupdate.utils;

import java.util.Calendar;
import java.util.Date;

@FunctionalInterface
public interface CurrentTime {
    Date getDate();

    CurrentTime DEFAULT_IMPL = () -> Calendar.getInstance().getTime();
}
