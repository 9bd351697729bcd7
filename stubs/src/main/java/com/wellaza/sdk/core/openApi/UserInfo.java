/*
 * Stand-in for the channel SDK core's player info (com.wellaza.sdk.core.openApi.UserInfo).
 */
package com.wellaza.sdk.core.openApi;

public class UserInfo {

    private final int zoneId;
    private final String zoneName;

    public UserInfo(int zoneId, String zoneName) {
        this.zoneId = zoneId;
        this.zoneName = zoneName;
    }

    public int getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }
}
