/*
 * Describes an accessory by id, name and a health level limited at compile time to three int
 * constants.
 */
package logitech.hardware;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface AccessoryDevice {
    String getId();
    String getName();
    @Health
    int getHealth();

    int HEALTH_NOMINAL = 0;
    int HEALTH_WARNING = 1;
    int HEALTH_ERROR = 2;
    /**
     * Unknown health shares the error value, so callers cannot tell the two apart.
     */
    int HEALTH_UNKNOWN = HEALTH_ERROR;
    @IntDef({HEALTH_NOMINAL, HEALTH_WARNING, HEALTH_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    @interface Health{}
}
