/*
 * Holds the current character's identifiers and stats as strings, each set separately and null
 * until set. Only playerId and serverId can be read back; level, VIP level and creation time are
 * write-only here and appear only in toString.
 */
package com.dravorio.sdk;

/**
 * 进入游戏的角色信息，支付时读取
 */
public class PZPlayer {
    private String playerId;
    private String serverId;
    private String level;
    private String vipLevel;
    private String createTime;

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null, for example playerId='null', because string
        // concatenation turns a null reference into "null".
        return "PZPlayer{" +
                "playerId='" + playerId + '\'' +
                ", serverId='" + serverId + '\'' +
                ", level='" + level + '\'' +
                ", vipLevel='" + vipLevel + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
