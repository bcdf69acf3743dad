package logitech.os;

import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * Information about the current Logitech's build, extracted from the system properties.
 */
public final class Build  {

    /** Value used for when a build property is unknown. */
    public static final String UNKNOWN = "unknown";

    private static final String TAG = "Build";


    /**
     * Static members only; the private constructor blocks instantiation.
     */
    private Build() {
    }

    /**
     * Never returns null. It prefers logi.serialno, falls back to logi.boot.serialno, and yields
     * "" when both are unset or empty.
     */
    public static String getSerial() {
        String serial = SystemProperties.get("logi.serialno");
        if (TextUtils.isEmpty(serial)) {
            // Fall back to the boot serial number if the above call was unable to retrieve a value
            serial = SystemProperties.get("logi.boot.serialno");
        }

        // TextUtils.isEmpty is also true for null, so a null result becomes "" here.
        if (TextUtils.isEmpty(serial)) {
            serial = "";
        }

        return serial;
    }

    /**
     * Yields UNKNOWN ("unknown") rather than null or "" when the property is unset.
     */
    private static String getString(String property) {
        return SystemProperties.get(property, UNKNOWN);
    }

    /**
     * The release revision.
     */
    public static class LOGI_VERSION {
        /**
         * These constants are read once, when the class is first loaded, so later property changes
         * are not seen. SDK_INT is 0 when the property is missing or not an integer. INCREMENTAL
         * is the fixed "--" and is not read from a property.
         */
        private LOGI_VERSION() {
        }

        /**
         * The release revision of the build.
         *
         */
        public static final String RELEASE = getString("ro.logitech.build.version.platform.release");

        /**
         * The SDK number of the build.
         */
        public static final int SDK_INT = SystemProperties.getInt(
                "ro.logitech.build.version.platform.sdk", 0);

        /**
         * A build ID string meant for displaying to the user
         *
         */
        public static final String INCREMENTAL = "--";
    }

    /**
     * Enumeration of the currently known SDK version codes.  These are the
     * values that can be found in {@link LOGI_VERSION#SDK_INT}.
     */
    public static class LOGI_VERSION_CODES {
        /**
         * The codes run from 1 to 3, so an SDK_INT of 0 matches none of them.
         */
        private LOGI_VERSION_CODES() {
        }

        /**
         * Current development version.
         */
        public static final int DEV = 1;

        /**
         * The first version of the released platform.
         */
        public static final int BASE = 2;

        /**
         * Preview version.
         */
        public static final int PREVIEW = 3;
    }
}
