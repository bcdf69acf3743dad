package com.garnelix.service.ledservice;

/**
 * Internal use only.
 * Structure class used to hold information about a pattern.
 */
public class LedPattern
{
    /**
     * There are no setters, so a pattern never changes after construction. The constructor is
     * package-private, so only this package creates patterns.
     */
    private int mColor;
    private int mStepTime;
    private boolean mIsBreathing;
    private long mDuration; // in microseconds.

    /**
     * Constructor to create new {@code LedPattern} type instances.
     *
     * @param color       AARRGGBB for LED color.
     * @param stepTime    Period of a full light cycle in ms.
     * @param isBreathing true if should perform a breathing pattern,
     *                    false if it should perform a solid pattern.
     * @param duration    The duration to show this pattern in microseconds,
     *                    or 0 to show this pattern forever.
     */
    LedPattern(int color, int stepTime, boolean isBreathing, long duration) {
        mColor = color;
        mStepTime = stepTime;
        mIsBreathing = isBreathing;
        mDuration = duration;
    }

    /**
     * @return The color of the light pattern in AARRGGBB format.
     */
    public int getColor() {
        return mColor;
    }

    /**
     * @return Period of light cycle in ms.
     */
    public int getStepTime() {
        return mStepTime;
    }

    /**
     * @return true if this pattern should perform a breathing cycle,
     * false if a simple lighting will be done.
     */
    public boolean isBreathing() {
        return mIsBreathing;
    }

    /**
     * @return pattern duration in microseconds.
     */
    public long getDuration() {
        return mDuration;
    }
}
