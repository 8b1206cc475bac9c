/*
 * Shows an untitled dialog with a name field, a cancel button and a confirm button. On confirm,
 * the trimmed name is checked first. Then the refId argument picks the path: an empty refId calls
 * the parent fragment's modifyNickname, and any other value sends a server request to rename that
 * friend. The dialog closes right after either call without waiting for a result. The refId is
 * kept in the fragment arguments, so it survives when the fragment is recreated.
 */
package com.priralio.tanshu.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.EventBusBean;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.fragment.EntranceMineTab;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Renames a care-list friend, or with an empty refId the user's own nickname (the host is then
 * EntranceMineTab).
 */
public class ModifyNameDialogFragment extends DialogFragment {
    private static final String ARG_REF_ID = "refId";

    /**
     * A null refId and an empty refId both lead to the own-nickname path, because
     * TextUtils.isEmpty treats null as empty.
     */
    public static ModifyNameDialogFragment newInstance(String refId) {
        Bundle args = new Bundle();
        args.putString(ARG_REF_ID, refId);
        ModifyNameDialogFragment fragment = new ModifyNameDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify_name, container, false);
        EditText et_name = view.findViewById(R.id.et_name);
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // Trimming first means a name made only of spaces counts as empty. It gets the toast
            // and leaves the dialog open.
            String name = et_name.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShort("请输入名称");
                return;
            }
            // The refId is read when the button is clicked, not when the view is built, so it
            // always reflects the arguments the fragment holds at that moment.
            String refId = requireArguments().getString(ARG_REF_ID);
            if (TextUtils.isEmpty(refId)) {
                ((EntranceMineTab) getParentFragment()).modifyNickname(name);
            } else {
                modifyFriendName(refId, name);
            }
            // In the friend case, the dialog closes as soon as the request is queued. The
            // request's result arrives later in the callback, after the dialog is gone.
            dismiss();
        });
        return view;
    }

    /**
     * On success the care list reloads through the sticky "guanxiList" event.
     */
    private void modifyFriendName(String refId, String name) {
        // The new name goes in the request body's "relationship" field, and refId names the friend
        // being renamed.
        Map<String, String> map = new HashMap<>();
        map.put("relationship", name);
        HttpHelper.getApiService().modifyFriendName(refId, map).enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes baseRes) {
                // A sticky post is kept by EventBus, so a subscriber that registers after this
                // point still receives it. Nothing is posted when the request does not succeed.
                EventBus.getDefault().postSticky(new EventBusBean("guanxiList"));
            }
        });
    }
}
