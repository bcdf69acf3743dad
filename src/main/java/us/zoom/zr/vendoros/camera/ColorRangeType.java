package us.zoom.zr.vendoros.camera;

/**
 * Color range type: limited or full.
 */
public interface ColorRangeType {
    /**
     * Limited color range with Y (16 ~ 235), UV (16 ~ 240)
     */
    int ZRAPI_COLOR_RANGE_LIMITED = 0;

    /**
     * Full color range with Y (0 ~ 255), UV (0 ~ 255)
     */
    int ZRAPI_COLOR_RANGE_FULL = 1;
}
