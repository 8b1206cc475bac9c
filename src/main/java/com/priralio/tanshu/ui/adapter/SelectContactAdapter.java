/*
 * Binds FriendRes entries for contact selection. Each row shows the relationship or the phone as
 * its name, plus a masked phone, and its add button reads as added and is disabled when the entry
 * is already a contact.
 */
package com.priralio.tanshu.ui.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.response.FriendRes;

import java.util.List;

public class SelectContactAdapter extends BaseQuickAdapter<FriendRes, BaseViewHolder> {
    public SelectContactAdapter(List<FriendRes> data) {
        super(R.layout.item_select_contact, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FriendRes item) {
        String phone = item.getPhone();
        // Only a null or empty relationship falls back to the phone number.
        helper.setText(R.id.tv_nickname, TextUtils.isEmpty(item.getRelationship()) ? phone : item.getRelationship());
        // Masks the middle four digits of each eleven-digit run, so "12345678901" becomes
        // "123****8901"; a phone with no such run is shown unchanged.
        helper.setText(R.id.tv_phone, phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));

        TextView view = helper.getView(com.chuangao.airtag.R.id.tv_add);
        view.setText(item.isContact() ? "已添加" : "添加");
        view.setEnabled(!item.isContact());
    }
}
