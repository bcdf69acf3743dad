package com.garnelix.syncdatamodel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String field that should be excluded from serialization when it compares to the
 * provided {@link #value()} as given by the {@link #comparator()}. For instance:
 * <p><tt>
 * <pre>{@code
 * @StringIgnoreIf(value = "abc") // ignore if the String is equal to "abc"
 * private String str;
 *
 * @StringIgnoreIf(value = "abc", comparator = Comparator.IS_EQUAL)
 * private String str1; // same as above
 * }</pre>
 * </tt></p>
 *
 * @see Comparator
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringIgnoreIf {
    /**
     * The value to perform the test against.
     */
    String value();

    /**
     * How the field's runtime value should be compared to {@link #value()} when deciding whether
     * or not to skip serialization. Defaults to {@link Comparator#IS_EQUAL}.
     * @see Comparator
     */
    Comparator comparator() default Comparator.IS_EQUAL;
}
