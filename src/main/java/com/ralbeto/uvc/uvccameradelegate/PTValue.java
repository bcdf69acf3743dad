/*
 * Holds one pan, tilt and zoom triple; setValue copies all three fields from another instance.
 */
package com.ralbeto.uvc.uvccameradelegate;

class PTValue
{
    int Pan;
    int Tilt;
    int Zoom;

    PTValue(int p, int t, int z)
    {
        Pan = p;
        Tilt = t;
        Zoom = z;
    }

    void setValue(PTValue val)
    {
        Pan = val.Pan;
        Tilt = val.Tilt;
        Zoom = val.Zoom;
    }
}
