/*
 * Manages emergency contacts kept on a server. It loads them into a list that has a footer add
 * button and an empty-state view, submits new contacts through uploadContact, and deletes one
 * after a confirmation dialog. Every server call is asynchronous. After a successful upload the
 * whole list is fetched again, while a delete removes the row locally at once.
 */
package com.priralio.tanshu.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.bean.response.ContactRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.adapter.ContactAdpter;
import com.priralio.tanshu.ui.dialog.AddContactDialogFragment;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.SpacesItemDecoration;
import com.priralio.tanshu.window.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddContactActivity extends BaseActivity {

    RecyclerView rv_contact;
    private ContactAdpter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        rv_contact = findViewById(R.id.rv_contact);
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar,"紧急联系人");
        MobclickAgent.onEvent(mActivity,"add_contact");
        initAdapter();
        getContact();

    }

    private void initAdapter() {
        rv_contact.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mAdapter = new ContactAdpter(new ArrayList<>());
        mAdapter.setAnimationEnable(true);
        // With this off, the footer add button is hidden whenever the empty view is shown, so an
        // empty list offers only the empty view's button.
        mAdapter.setFooterWithEmptyEnable(false);
        // The empty view stays hidden until the first fetch and is turned on only by getContact,
        // when the server returns no contacts.
        mAdapter.setUseEmpty(false);
        addFooterView();
        addEmptyView();
        rv_contact.addItemDecoration(new SpacesItemDecoration(SizeUtils.dp2px(20),SizeUtils.dp2px(16),SizeUtils.dp2px(16)));
        // Only registered child ids trigger the item-child listener, so the delete icon must be
        // listed here for the listener below to react to it.
        mAdapter.addChildClickViewIds(R.id.iv_delete);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.iv_delete) {
                showAlert(position);
            }
        });
        rv_contact.setAdapter(mAdapter);
    }

    private void showAlert(int position) {
        new CommonDialog(mActivity)
                .setTitle("提示")
                .setNegtive("取消")
                .setPositive("确定")
                .setMessage(getString(R.string.delete_contact))
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        // The position is the one captured when the dialog opened. The delete
                        // request is sent and the row is dropped from the adapter right away,
                        // without waiting for the server's response.
                        deleteContact(mAdapter.getItem(position));
                        mAdapter.remove(position);

                    }

                    @Override
                    public void onNegtiveClick() {

                    }
                })
                .show();
    }

    private void addFooterView() {
        View footerView = getLayoutInflater().inflate(R.layout.activity_add_contact_footer, null);
        footerView.findViewById(R.id.btn_add).setOnClickListener((v) -> {
            AddContactDialogFragment.newInstance().show(getSupportFragmentManager(), "AddContactDialogFragment");
        });
        mAdapter.addFooterView(footerView);

    }

    private void addEmptyView() {
        View emptyView = getLayoutInflater().inflate(R.layout.activity_add_contact_empty, null);
        emptyView.findViewById(com.chuangao.airtag.R.id.tv_add).setOnClickListener((v)->{
            // Unlike the footer button, this empty-state button opens the add dialog only when
            // checkIsVip passes.
            if (checkIsVip(null)) {
                AddContactDialogFragment.newInstance().show(getSupportFragmentManager(), "AddContactDialogFragment");
            }

        });
        mAdapter.setEmptyView(emptyView);

    }

    /**
     * Shows a loading dialog and sends the phone and relationship as a form map. On success it
     * shows the server's message and fetches the list again so the new entry appears.
     */
    public void uploadContact(String phone, String relationship) {
        LoadDialogUtils.showLoadingDialog(mActivity, "提交中");
        Map<String, String> data = new HashMap<>();
        data.put("phone", phone);
        data.put("relationship", relationship);
        HttpHelper.getApiService().uploadSOSContact(data).enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes res) {
                LoadDialogUtils.closeDialog();
                ToastUtils.showShort(res.getMessage());
                getContact();

            }

            @Override
            public void onFail(int code, String msg) {
                // The base callback handles the failure first, but the loading dialog must still
                // be closed here or it would stay on screen.
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
            }
        });

    }

    private void getContact(){
        HttpHelper.getApiService().getSOSContact().enqueue(new ApiCallBack<List<ContactRes>>() {
            @Override
            public void onSuccess(List<ContactRes> res) {
                // A null or empty result leaves the current rows untouched and switches the empty
                // view on instead.
                if (res != null && res.size() > 0) {
                    mAdapter.setNewInstance(res);
                }else{
                    mAdapter.setUseEmpty(true);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    private void deleteContact(ContactRes res){
        String refid = res.getRefid();
        // A contact without a server id is not sent for deletion, even though the caller has
        // already removed its row.
        if (TextUtils.isEmpty(refid)) {
            return;
        }
        HttpHelper.getApiService().deleteSOSContact(refid).enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes res) {
                ToastUtils.showShort(res.getMessage());
            }
        });

    }

}
