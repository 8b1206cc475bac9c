/*
 * Answer to GET care/requests, wrapping the care requests sent to the user.
 */
package com.priralio.tanshu.bean.response;

import com.priralio.tanshu.bean.MessageItemBean;
import java.util.List;

public class AllMessageRes {
    private List<MessageItemBean> requests;

    public List<MessageItemBean> getRequests() {
        return requests;
    }
}
