/*
 * No-op implementation of every listener callback, so a subclass overrides only the events it
 * needs.
 */
package com.garnelix.service.uvcservice;

import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCState;

public class UVCServiceListener extends IUVCServiceListener.Stub
{
    public UVCServiceListener(){}

    public void onUVCStateUpdate(UVCState uvcState){}

    public void onUVCFormatChanged(UVCFormat uvcFormat){}

    public void onUVCResolutionChanged(int w, int h){}

    public void onUVCFPSChanged(int fps){}
}
