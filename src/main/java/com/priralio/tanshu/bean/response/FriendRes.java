/*
 * One item of FriendsRes from GET friends. Its refid is the path key for PUT friends/{refid} and
 * for that person's positions.
 */
package com.priralio.tanshu.bean.response;

/**
 * One person of the care list. last_geo is "longitude,latitude".
 */
public class FriendRes {
    private String refid;
    private String phone;
    private String name;
    private String relationship;
    private long last_timestamp;
    private String last_position;
    /**
     * Split on the comma and read the longitude first; for example, "116.4,39.9" gives longitude
     * 116.4 and latitude 39.9.
     */
    private String last_geo;
    private boolean contact;
    /**
     * Mutual state: the bothFriends flag plus a server text to show with it.
     */
    private BothSidesBean bothSides;

    public String getRefid() {
        return refid;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getRelationship() {
        return relationship;
    }

    public long getLast_timestamp() {
        return last_timestamp;
    }

    public String getLast_position() {
        return last_position;
    }

    public String getLast_geo() {
        return last_geo;
    }

    public boolean isContact() {
        return contact;
    }

    public BothSidesBean getBothSides() {
        return bothSides;
    }

    public static class BothSidesBean {
        private boolean bothFriends;
        private String text;

        public boolean isBothFriends() {
            return bothFriends;
        }

        public String getText() {
            return text;
        }
    }
}
