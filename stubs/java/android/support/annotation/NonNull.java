// Stand-in for the Android Support Library's @NonNull annotation: marks a parameter or return value
// that must not be null; nothing checks it at run time.
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FIELD is not a target here, unlike the library.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface NonNull {
}
