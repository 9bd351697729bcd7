/*
 * Holds the game version, resource version and game language as plain strings, each null until its
 * setter is called. PZPlatform.getGameInfo creates an empty one on first use, and setGameInfo
 * replaces it.
 */
package com.dravorio.sdk;

public class PZGameInfo {

    private String gameVersion;

    private String resVersion;

    private String gameLanguage;

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    public String getGameLanguage() {
        return gameLanguage;
    }

    public void setGameLanguage(String gameLanguage) {
        this.gameLanguage = gameLanguage;
    }

    @Override
    public String toString() {
        return "PZGameInfo{" +
                "gameVersion='" + gameVersion + '\'' +
                ", resVersion='" + resVersion + '\'' +
                ", gameLanguage='" + gameLanguage + '\'' +
                '}';
    }
}
