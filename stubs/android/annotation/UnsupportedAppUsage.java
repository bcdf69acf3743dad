/*
 * Stand-in for the platform's hidden android.annotation.UnsupportedAppUsage, which marks framework
 * members that apps reach without a public API. The platform build has it; the android-all jar
 * this build compiles against does not. Like the platform's, it only marks the member and does
 * nothing at run time.
 */
package android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface UnsupportedAppUsage {
}
