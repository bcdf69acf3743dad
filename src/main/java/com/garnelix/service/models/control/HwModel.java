/*
 * Three hardware models as a plain enum with no Parcelable creator.
 */
package com.garnelix.service.models.control;

/**
 * Hardware models.
 */
public enum HwModel {
    Kong,
    Diddy,
    Sega
}
