/*
 * Answer to GET friends: the care list as FriendRes items.
 */
package com.priralio.tanshu.bean.response;

import java.util.List;

public class FriendsRes {
    private List<FriendRes> friends;

    public List<FriendRes> getFriends() {
        return friends;
    }
}
