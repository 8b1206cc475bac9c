/*
 * Answer to GET thirdservice: the list of names the server marks valid.
 */
package com.priralio.tanshu.bean.response;

import java.util.List;

public class ThirdServiceRes {
    private List<String> validList;

    public List<String> getValidList() {
        return validList;
    }
}
