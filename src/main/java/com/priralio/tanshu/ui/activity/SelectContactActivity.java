/*
 * Lets the user pick an emergency contact from the friend list returned by getFriendList. Tapping
 * a row's tv_add returns that friend's phone as the "phone" extra with RESULT_OK and closes the
 * screen. While the list is empty, the tv_add inside the empty view opens AddContactDialogFragment
 * instead. getAllCareList is public and replaces the whole list through setNewData each time it
 * runs.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.response.FriendsRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.adapter.SelectContactAdapter;
import com.priralio.tanshu.ui.dialog.AddContactDialogFragment;
import com.priralio.tanshu.util.SpacesItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 选择紧急联系人Activity
 */
public class SelectContactActivity extends BaseActivity {

    private RecyclerView rv_contact;
    private SelectContactAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        MobclickAgent.onEvent(mActivity, "select_contact");
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        rv_contact = findViewById(R.id.rv_contact);
        initToolBar(toolbar, "选择紧急联系人");
        initAdapter();
        getAllCareList();
    }

    private void initAdapter() {
        rv_contact.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // dp2px converts 16dp to pixels for the screen density, for example 32 px at density 2.0.
        rv_contact.addItemDecoration(new SpacesItemDecoration(SizeUtils.dp2px(16)));
        mAdapter = new SelectContactAdapter(new ArrayList<>());
        mAdapter.setAnimationEnable(true);
        // Row layouts and the empty layout both use the id tv_add; row taps come through the
        // adapter's child-click listener, while the empty view gets its own direct listener in
        // addEmptyView.
        mAdapter.addChildClickViewIds(com.chuangao.airtag.R.id.tv_add);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == com.chuangao.airtag.R.id.tv_add){
                Intent intent = new Intent();
                // Only the phone number is returned, so the caller has to read the "phone" extra
                // from the result.
                intent.putExtra("phone", mAdapter.getItem(position).getPhone());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        addEmptyView();
        rv_contact.setAdapter(mAdapter);
    }

    private void addEmptyView(){
        View empty = getLayoutInflater().inflate(R.layout.activity_add_contact_empty, null);
        View tvAdd = empty.findViewById(com.chuangao.airtag.R.id.tv_add);
        tvAdd.setOnClickListener(v -> {
            AddContactDialogFragment fragment = AddContactDialogFragment.newInstance();
            fragment.show(getSupportFragmentManager(), "AddContactDialogFragment");
        });
        // The adapter shows this view whenever its list is empty, including before the first
        // response arrives.
        mAdapter.setEmptyView(empty);
    }

    public void getAllCareList(){
        // Only onSuccess is overridden, so a failure falls to ApiCallBack's default onFail and
        // leaves the list as it was.
        HttpHelper.getApiService().getFriendList().enqueue(new ApiCallBack<FriendsRes>() {
            @Override
            public void onSuccess(FriendsRes friendsRes) {
                mAdapter.setNewData(friendsRes.getFriends());
            }
        });
    }
}
