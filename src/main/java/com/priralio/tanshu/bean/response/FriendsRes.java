package com.priralio.tanshu.bean.response;

import java.util.List;

public class FriendsRes {
    private List<FriendRes> friends;

    public List<FriendRes> getFriends() {
        return friends;
    }

    public void setFriends(List<FriendRes> friends) {
        this.friends = friends;
    }
}
