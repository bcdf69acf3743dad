package com.garnelix.syncdatamodel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a numeric field that should be excluded from serialization when its value compares to
 * {@link #value()} as given by {@link #comparator()}. For instance:
 * <p><tt>
 * <pre>{@code
 * @NumericIgnoreIf(value = 0) // ignore if int value == 0
 * private int abc;
 *
 * @NumericIgnoreIf(value = 1, comparator = Comparator.IS_LESS_THAN) // ignore if double value < 1
 * private double xyz;
 *
 * @NumericIgnoreIf(value = 10, comparator = Comparator.IS_LESS_THAN_OR_EQUAL)
 * private int jk; // ignore if int value <= 10
 *
 * @NumericIgnoreIf(value = -5, comparator = Comparator.IS_GREATER_THAN)
 * private long nop; // ignore if long value > -5
 *
 * @NumericIgnoreIf(value = -25, comparator = Comparator.IS_GREATER_THAN_OR_EQUAL)
 * private short str; // ignore if short value >= -25
 * }</pre>
 *
 * @see Comparator
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NumericIgnoreIf {
    /**
     * The value to perform the test against. i.e:
     * <p><tt><pre>
     * {@literal @}NumericIgnoreIf(value = 101, comparator = Comparator.IS_GREATER_THAN)
     * private int foo;
     *
     * </pre></tt></p>
     * means that serialization of "foo" should be skipped if {@code foo > 101}.
     */
    int value();

    /**
     * How the field's runtime value should be compared to {@link #value()} when deciding whether
     * or not to skip serialization. Defaults to {@link Comparator#IS_EQUAL}.
     * @see Comparator
     */
    Comparator comparator() default Comparator.IS_EQUAL;
}
