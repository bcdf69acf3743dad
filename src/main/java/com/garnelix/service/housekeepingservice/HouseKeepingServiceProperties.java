/*
 * Names the system-property keys used by housekeeping. Each key carries a SystemProperty
 * description: a daily count of Tap PIR changes, the epoch day from which weekly PIR motions are
 * counted, and a flag that controls PIR wake-up.
 */
package com.garnelix.service.housekeepingservice;

import com.garnelix.service.utils.SystemProperty;

public class HouseKeepingServiceProperties {

    @SystemProperty(description = "Tap pir changed this day count, int")
    public static final String PROP_TAP_PIR_PER_DAY = "used.per.day";

    @SystemProperty(description = "The day when PIR weekly motions started to be counted, Epoch Day, based on the epoch 1970-01-01")
    public static final String PROP_SAVED_DATE = "saved.date";

    @SystemProperty(description = "Set the wakeup option for PIR")
    public static final String PROP_DISABLE_PIR_WAKEUP = "disable-pir-wakeup";
}
