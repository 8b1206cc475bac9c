/*
 * Binds each ContactRes to item_contact, with the relationship in tv_name and the phone in
 * tv_phone. BaseQuickAdapter calls convert once for each bound row, and the list given to the
 * constructor becomes the adapter's data.
 */
package com.priralio.tanshu.ui.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.response.ContactRes;

import java.util.List;

/**
 * Emergency contacts; the host listens to R.id.iv_delete.
 */
public class ContactAdpter extends BaseQuickAdapter<ContactRes, BaseViewHolder> {
    public ContactAdpter(List<ContactRes> data) {
        super(R.layout.item_contact, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ContactRes item) {
        helper.setText(R.id.tv_name, item.getRelationship());
        helper.setText(R.id.tv_phone, item.getPhone());
    }
}
