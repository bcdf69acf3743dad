/*
 * Ties each room type to a provider app package; ServiceUtils.requestRoomType returns the type
 * whose package equals the default_app secure setting.
 */
package com.garnelix.service.utils;

/**
 * main room types to provide used UC provider
 */
public enum RoomType {
    ZOOM("us.zoom.zoompresence"),
    MS_TEAMS("com.microsoft.skype.teams.ipphone"),
    LOCAL_SHARE("com.garnelix.videocollaboration.froggerscreenshare"),
    UNKNOWN("");

    private final String mProviderAppPackage;

    RoomType(String providerAppPackage){
        this.mProviderAppPackage = providerAppPackage;
    }

    public String getProviderAppPackage(){
        return mProviderAppPackage;
    }
}
