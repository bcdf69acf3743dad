package logitech.hardware.app;

import android.content.Context;

/**
 * Access point for services running in the system process.
 */

public class ServiceManager {
    /**
     * Connects the service.
     */
    public static void connect() {}
    /**
     * Gets an instance of a service registered in the sytem process.
     *
     * @param context a context
     * @param serviceClass The service class we are looking for
     * @return An instance of the requested service or null if there isn't one
     */
    public static <T> T getService(Context context, Class<T> serviceClass) {
        // Returns null for every class, and connect has no effect, so callers must handle a null
        // service.
        return null;
    }
}
