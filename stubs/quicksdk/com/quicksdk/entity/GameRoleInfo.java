// Stand-in for QuickSDK's GameRoleInfo: the role that the app reports and pays for.
package com.quicksdk.entity;

/**
 * Each setter stores its string unchecked; only server ID and name, role ID and name and user
 * level have getters, so the other twelve fields cannot be read back here.
 */
public class GameRoleInfo {
    private String serverID;
    private String serverName;
    private String gameRoleID;
    private String gameRoleName;
    private String gameUserLevel;
    private String gameBalance;
    private String vipLevel;
    private String roleCreateTime;
    private String partyId;
    private String partyName;
    private String gameRoleGender;
    private String gameRolePower;
    private String professionId;
    private String profession;
    private String partyRoleId;
    private String partyRoleName;
    private String friendlist;

    public void setServerID(String value) { serverID = value; }
    public void setServerName(String value) { serverName = value; }
    public void setGameRoleID(String value) { gameRoleID = value; }
    public void setGameRoleName(String value) { gameRoleName = value; }
    public void setGameUserLevel(String value) { gameUserLevel = value; }
    public void setGameBalance(String value) { gameBalance = value; }
    public void setVipLevel(String value) { vipLevel = value; }
    public void setRoleCreateTime(String value) { roleCreateTime = value; }
    public void setPartyId(String value) { partyId = value; }
    public void setPartyName(String value) { partyName = value; }
    public void setGameRoleGender(String value) { gameRoleGender = value; }
    public void setGameRolePower(String value) { gameRolePower = value; }
    public void setProfessionId(String value) { professionId = value; }
    public void setProfession(String value) { profession = value; }
    public void setPartyRoleId(String value) { partyRoleId = value; }
    public void setPartyRoleName(String value) { partyRoleName = value; }
    public void setFriendlist(String value) { friendlist = value; }

    public String getServerID() { return serverID; }
    public String getServerName() { return serverName; }
    public String getGameRoleID() { return gameRoleID; }
    public String getGameRoleName() { return gameRoleName; }
    public String getGameUserLevel() { return gameUserLevel; }
}
