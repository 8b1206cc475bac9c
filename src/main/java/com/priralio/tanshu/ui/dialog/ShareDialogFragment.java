/*
 * Shows an untitled dialog pinned to the bottom of the screen at full width, with two WeChat share
 * targets and a cancel button. Either target hands WXUtils the link stored under "shareUrl", a
 * fixed text, the app name and the matching WeChat scene constant, then closes the dialog.
 */
package com.priralio.tanshu.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.util.WXUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Bottom dialog sharing the app's "shareUrl" to a WeChat chat or to Moments.
 */
public class ShareDialogFragment extends DialogFragment {

    public static ShareDialogFragment newInstance() {
        return new ShareDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        // Session is a single chat; Timeline is Moments.
        view.findViewById(R.id.tv_wx_session).setOnClickListener(v -> share(SendMessageToWX.Req.WXSceneSession));
        view.findViewById(R.id.tv_wx_timeline).setOnClickListener(v -> share(SendMessageToWX.Req.WXSceneTimeline));
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog and its window exist by onStart. This method runs again whenever the fragment
        // restarts, so the bottom gravity and full width are applied again each time.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * scene is one of the SendMessageToWX.Req scene constants. The dialog closes as soon as the
     * share is handed to WXUtils.
     */
    private void share(int scene) {
        WXUtils.shareToWX(requireContext(), SPUtils.getInstance().getString("shareUrl"),
                "实时查看家人位置，守护家人出行安全", getString(R.string.app_name), scene);
        dismiss();
    }
}
