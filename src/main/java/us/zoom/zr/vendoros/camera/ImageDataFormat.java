package us.zoom.zr.vendoros.camera;

/**
 * Camera image data format definition.
 */
public interface ImageDataFormat {

        /**
         * Image data format
         * image format : YUV_420_888
         */
        int ZRAPI_IMAGE_DATA_FORMAT_YUV_420_888 = 1;

        /**
         * Image data format
         * image format : NV12, semi-planar YUV 420 (Y plane + UV interleave plane)
         */
        int ZRAPI_IMAGE_DATA_FORMAT_NV12 = 1 << 1 ;

        /**
         * Image data format
         * image format : NV21, semi-planar YUV 420 (Y plane + VU interleave plane)
         */
        int ZRAPI_IMAGE_DATA_FORMAT_NV21 = 3;
}
