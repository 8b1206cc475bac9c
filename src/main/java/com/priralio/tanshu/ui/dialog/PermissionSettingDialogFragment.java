/*
 * Shows an untitled dialog listing permission-setting guidance as two-line rows, one per entry.
 * The entries come from JSON stored with SPUtils under "guidance". When nothing is stored, or the
 * stored list is empty, it shows a single placeholder row and starts CommonIntentService to fetch
 * the guidance. That fetched data can only appear on a later opening, because this view is already
 * built. Rows that carry a url open it in WebViewActivity, with the row title as the page title.
 */
package com.priralio.tanshu.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priralio.tanshu.CommonIntentService;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.response.PermissionSettingRes;
import com.priralio.tanshu.ui.activity.WebViewActivity;

import java.util.List;

/**
 * Lists the device's permission guidance stored by CommonIntentService under "guidance".
 */
public class PermissionSettingDialogFragment extends DialogFragment {

    public static PermissionSettingDialogFragment newInstance() {
        return new PermissionSettingDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permission_setting, container, false);
        LinearLayout ll_guidance = view.findViewById(R.id.ll_guidance);
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());

        // A missing or empty value skips parsing and falls into the placeholder branch.
        String json = SPUtils.getInstance().getString("guidance");
        // The TypeToken carries the element type, so Gson builds PermissionSettingRes objects
        // rather than generic maps. The JSON text "null" parses to null.
        List<PermissionSettingRes> list = TextUtils.isEmpty(json) ? null
                : new Gson().fromJson(json, new TypeToken<List<PermissionSettingRes>>() {}.getType());
        if (list == null || list.isEmpty()) {
            // The placeholder row passes no desc and no url, so its second line is hidden and
            // tapping it does nothing.
            addRow(inflater, ll_guidance, "暂无该机型的设置指引", null, null);
            // Fetch again so the next opening has something to show.
            CommonIntentService.startActionGetGuidance(requireContext());
        } else {
            for (PermissionSettingRes res : list) {
                addRow(inflater, ll_guidance, res.getTitle(), res.getDesc(), res.getUrl());
            }
        }
        return view;
    }

    /**
     * A row with a url opens it in WebViewActivity.
     */
    private void addRow(LayoutInflater inflater, LinearLayout parent, String title, String desc, String url) {
        // Uses the platform's two-line list item: text1 holds the title and text2 the description.
        View row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        TextView tvDesc = row.findViewById(android.R.id.text2);
        // GONE removes the second line's space entirely, so a title-only row does not keep an
        // empty gap below it.
        if (TextUtils.isEmpty(desc)) {
            tvDesc.setVisibility(View.GONE);
        } else {
            tvDesc.setText(desc);
        }
        if (!TextUtils.isEmpty(url)) {
            // The listener captures url and title, and each row gets its own pair.
            row.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.KEY_URL, url);
                intent.putExtra(WebViewActivity.KEY_TITLE, title);
                startActivity(intent);
            });
        }
        parent.addView(row);
    }
}
