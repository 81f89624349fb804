/* Stand-in for the channel SDK's PoolRoleInfo (the sign-in and billing SDK is a host service, not rebuilt here): keeps what the game sets. */
package com.sybevio.app.sdk.framework;

import java.util.LinkedHashMap;
import java.util.Map;

public class PoolRoleInfo {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void setRoleID(String value) {
        values.put("roleID", value);
    }

    public void setRoleLevel(String value) {
        values.put("roleLevel", value);
    }

    public void setRoleSex(String value) {
        values.put("roleSex", value);
    }

    public void setRoleName(String value) {
        values.put("roleName", value);
    }

    public void setServerID(String value) {
        values.put("serverID", value);
    }

    public void setServerName(String value) {
        values.put("serverName", value);
    }

    public void setPartyName(String value) {
        values.put("partyName", value);
    }

    public void setRoleType(String value) {
        values.put("roleType", value);
    }

    public void setCustom(String value) {
        values.put("custom", value);
    }

    public void setRoleCTime(long value) {
        values.put("roleCTime", value);
    }

    public void setRoleChangeTime(long value) {
        values.put("roleChangeTime", value);
    }

    public void setVipLevel(String value) {
        values.put("vipLevel", value);
    }

    public void setDiamond(String value) {
        values.put("diamond", value);
    }

    public void setMoneyType(String value) {
        values.put("moneyType", value);
    }

    public void setPower(long value) {
        values.put("power", value);
    }

    public void setPartyId(String value) {
        values.put("partyId", value);
    }

    public void setProfessionId(String value) {
        values.put("professionId", value);
    }

    public void setProfessionName(String value) {
        values.put("professionName", value);
    }

    public void setReborn(String value) {
        values.put("reborn", value);
    }

    public void setCheckPointId(String value) {
        values.put("checkPointId", value);
    }

    public void setCheckPointName(String value) {
        values.put("checkPointName", value);
    }

    public void setCallType(String value) {
        values.put("callType", value);
    }

    public String verboseInfo() {
        return values.toString();
    }
}
