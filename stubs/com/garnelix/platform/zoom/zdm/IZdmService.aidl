// Stand-in interface of the ZDM app's service (com.garnelix.platform.zoom.zdm/.ZdmService), another
// program on the device; only the member ZoomSystemManager calls (spelled as it calls it).
package com.garnelix.platform.zoom.zdm;

interface IZdmService {
    void acessZoomCloudForCommand(String url);
}
