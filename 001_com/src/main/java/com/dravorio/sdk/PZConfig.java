/*
 * Holds the settings passed to PZPlatform.init: game id, game secret, callback id and three flags
 * (offline, debug, push disabled), with plain getters and setters. It can also be packed into an
 * Android Parcel: writeToParcel writes the three strings and then the three flags, and the Parcel
 * constructor reads them back in that same order. PZPlatform.init reads isDebug to pick the
 * sandbox environment and hands the whole object to the account helper.
 */
package com.dravorio.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class PZConfig implements Parcelable {

    private String gameId;
    private String gameSecret;
    private String callbackId;

    private boolean offlineEnable;
    private boolean debug;
    private boolean pushDisable;

    public PZConfig() {
    }

    /**
     * callbackId stays null, and debug and pushDisable stay false, until their setters are called.
     */
    public PZConfig(String gameId, String gameSecret, boolean offlineEnable) {
        this.gameId = gameId;
        this.gameSecret = gameSecret;
        this.offlineEnable = offlineEnable;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameSecret() {
        return gameSecret;
    }

    public void setGameSecret(String gameSecret) {
        this.gameSecret = gameSecret;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    public void setOfflineEnable(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isPushDisable() {
        return pushDisable;
    }

    public void setPushDisable(boolean pushDisable) {
        this.pushDisable = pushDisable;
    }

    @Override
    public String toString() {
        return "PZConfig{" +
                "gameId='" + gameId + '\'' +
                ", gameSecret='" + gameSecret + '\'' +
                ", callbackId='" + callbackId + '\'' +
                ", offlineEnable=" + offlineEnable +
                ", debug=" + debug +
                ", pushDisable=" + pushDisable +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and booleans, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.gameId);
        dest.writeString(this.gameSecret);
        dest.writeString(this.callbackId);
        // Each flag takes one byte, 1 for true and 0 for false; the reader treats any nonzero byte
        // as true.
        dest.writeByte(this.offlineEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.debug ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pushDisable ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, then three flag bytes.
     * Reordering either side shifts every later field, for example swapping the first two reads
     * would put the secret into gameId.
     */
    protected PZConfig(Parcel in) {
        this.gameId = in.readString();
        this.gameSecret = in.readString();
        this.callbackId = in.readString();
        this.offlineEnable = in.readByte() != 0;
        this.debug = in.readByte() != 0;
        this.pushDisable = in.readByte() != 0;
    }

    /**
     * Android rebuilds instances through this static CREATOR; newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<PZConfig> CREATOR = new Creator<PZConfig>() {
        @Override
        public PZConfig createFromParcel(Parcel source) {
            return new PZConfig(source);
        }

        @Override
        public PZConfig[] newArray(int size) {
            return new PZConfig[size];
        }
    };
}
