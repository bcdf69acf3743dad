package com.garnelix.syncdatamodel.annotation;

/**
 * Options for comparisons for conditional {@link NumericIgnoreIf} and {@link StringIgnoreIf}
 * checks.
 */
public enum Comparator {
    /**
     * Used to indicate that the condition test should be checked using equality <br>
     * i.e. {@code Numeric.value == numericIgnoreIf.value}.
     */
    IS_EQUAL,
    /**
     * Used to indicate that the numeric condition test should be checked using "less than" <br>
     * i.e. {@code Numeric.value < numericIgnoreIf.value}.
     */
    IS_LESS_THAN,
    /**
     * Used to indicate that the numeric condition test should be checked using "less than or equal"
     * <br>
     * i.e. {@code Numeric.value <= numericIgnoreIf.value}.
     */
    IS_LESS_THAN_OR_EQUAL,
    /**
     * Used to indicate that the numeric condition test should be checked using "greater than" <br>
     * i.e. {@code Numeric.value > numericIgnoreIf.value}.
     */
    IS_GREATER_THAN,
    /**
     * Used to indicate that the numeric condition test should be checked using "greater than or
     * equal" <br>
     * i.e. {@code Numeric.value >= numericIgnoreIf.value}.
     */
    IS_GREATER_THAN_OR_EQUAL
}
