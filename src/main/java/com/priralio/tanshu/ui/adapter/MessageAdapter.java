/*
 * Binds MessageItemBean entries to item_message rows, showing the user's phone, the creation date,
 * the comment and a status label. The status view is enabled only while the status is 0.
 */
package com.priralio.tanshu.ui.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.MessageItemBean;
import com.priralio.tanshu.datepicker.DateFormatUtils;

import java.util.List;

public class MessageAdapter extends BaseQuickAdapter<MessageItemBean, BaseViewHolder> {
    public MessageAdapter(List<MessageItemBean> data) {
        super(R.layout.item_message, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageItemBean item) {
        MessageItemBean.UserBean user = item.getUser();
        // Without a user, the name text is cleared.
        if (user != null) {
            String nickname = user.getPhone();
            helper.setText(R.id.tv_name, nickname);
        } else {
            helper.setText(R.id.tv_name, "");
        }

        // Formats created_at as a date only, without the time of day.
        String time = DateFormatUtils.long2Str(item.getCreated_at(), "yyyy-MM-dd");
        helper.setText(com.chuangao.airtag.R.id.tv_time, time);
        String content = item.getComment();
        helper.setText(R.id.tv_content, content);

        // Only statuses -1, 0, 1 and 2 set a label; any other value leaves the text the recycled
        // view last showed.
        switch (item.getStatus()) {
            case -1: // 拒绝
                helper.setText(R.id.tv_status, getContext().getString(R.string.state_refuse));
                break;
            case 0:
                helper.setText(R.id.tv_status, getContext().getString(R.string.state_null));
                break;
            case 1:
                helper.setText(R.id.tv_status, getContext().getString(R.string.state_ok));
                break;
            case 2: // 已添加
                helper.setText(R.id.tv_status, getContext().getString(R.string.state_added));
                break;
        }
        // Status 0 is the only state in which the status view stays enabled.
        helper.setEnabled(R.id.tv_status, item.getStatus() == 0);
    }
}
