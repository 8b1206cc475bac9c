/*
 * Builds one radio button for each comma-separated pay type and checks the default one. On
 * confirm, it passes the checked type string to startPay on the host activity, if the host is one
 * of the three known activity types, and then dismisses. The raw type is stored as each button's
 * tag and the readable label as its text, so the value sent can differ from what is shown. With
 * any other host the dialog just closes and no pay call is made.
 */
package com.priralio.tanshu.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.priralio.tanshu.R;
import com.priralio.tanshu.ui.activity.FlbdActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.ui.activity.ZzcsActivity;

/**
 * Lets the user choose among the offered pay types and hands the choice to the host's startPay.
 */
public class PayTypeDialogFragment extends DialogFragment {

    /**
     * Keys for the two arguments, which live in the fragment's Bundle so they survive recreation.
     */
    private static final String ARG_TYPES = "types";
    private static final String ARG_DEFAULT_TYPE = "default_type";

    /**
     * @param types       comma list such as "wechatpay,alipay"
     * @param defaultType the type checked first; the first type when none matches
     */
    public static PayTypeDialogFragment newInstance(String types, String defaultType) {
        PayTypeDialogFragment fragment = new PayTypeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPES, types);
        args.putString(ARG_DEFAULT_TYPE, defaultType);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pay_type, container, false);
        RadioGroup radioGroup = view.findViewById(R.id.rg_pay_type);
        // The default may be null. A split type is never null, so in that case TextUtils.equals
        // never matches and the first button stays checked.
        String defaultType = requireArguments().getString(ARG_DEFAULT_TYPE);
        int checkedId = View.NO_ID;
        // Order follows the string. For example, "wechatpay, alipay" splits into "wechatpay" and "
        // alipay", and trim turns the second into "alipay".
        for (String type : requireArguments().getString(ARG_TYPES).split(",")) {
            type = type.trim();
            RadioButton radioButton = new RadioButton(requireContext());
            // Buttons added in code have no id. A unique generated id lets the RadioGroup track
            // which button is checked and lets check(id) find it.
            radioButton.setId(View.generateViewId());
            radioButton.setTag(type);
            radioButton.setText(getLabel(type));
            radioButton.setTextSize(16);
            radioGroup.addView(radioButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first button always takes checkedId, and any later match for the default
            // overwrites it. Types "wechatpay,alipay" with default "alipay" end with alipay
            // checked. With default "card", wechatpay stays checked. If the default appears twice,
            // the last copy wins.
            if (checkedId == View.NO_ID || TextUtils.equals(type, defaultType)) {
                checkedId = radioButton.getId();
            }
        }
        // Checking happens only after all buttons are added, because check needs the button with
        // that id to be in the group.
        radioGroup.check(checkedId);

        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Finds the checked button by its id and reads its tag, which is the raw type, not the
            // label shown.
            String type = (String) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag();
            FragmentActivity activity = getActivity();
            if (activity instanceof MoneyActivity) {
                ((MoneyActivity) activity).startPay(type);
            } else if (activity instanceof FlbdActivity) {
                ((FlbdActivity) activity).startPay(type);
            } else if (activity instanceof ZzcsActivity) {
                ((ZzcsActivity) activity).startPay(type);
            }
            dismiss();
        });
        return view;
    }

    /**
     * "wechatpay" and "weapp" share one label. Any other unknown type is shown under its raw name.
     */
    private static String getLabel(String type) {
        switch (type) {
            case "wechatpay":
            case "weapp":
                return "微信支付";
            case "alipay":
                return "支付宝";
            default:
                return type;
        }
    }
}
