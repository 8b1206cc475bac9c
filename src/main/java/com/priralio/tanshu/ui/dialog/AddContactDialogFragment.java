/*
 * Collects a phone number and a relationship in a dialog without a title. The phone can be typed
 * or picked through SelectContactActivity, whose result fills et_phone. Confirm checks both fields
 * before calling the host and closing. A failed check shows a toast and keeps the dialog open.
 */
package com.priralio.tanshu.ui.dialog;

import android.app.Activity;
import android.content.Intent;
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
import com.priralio.tanshu.ui.activity.AddContactActivity;
import com.priralio.tanshu.ui.activity.SOSActivity;
import com.priralio.tanshu.ui.activity.SelectContactActivity;

/**
 * Asks for an emergency contact's phone and relationship and hands them to the host's
 * uploadContact. Hosts other than AddContactActivity and SOSActivity only get the dialog closed.
 */
public class AddContactDialogFragment extends DialogFragment {
    private static final int REQUEST_SELECT_CONTACT = 1;

    private EditText et_phone;

    public static AddContactDialogFragment newInstance() {
        return new AddContactDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 keeps the default dialog theme and drops the title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_contact, container, false);
        // Kept in a field because onActivityResult later writes the picked number into it.
        et_phone = view.findViewById(R.id.et_phone);
        EditText et_relationship = view.findViewById(R.id.et_relationship);
        view.findViewById(R.id.tv_select).setOnClickListener(v ->
                startActivityForResult(new Intent(getActivity(), SelectContactActivity.class), REQUEST_SELECT_CONTACT));
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            String phone = et_phone.getText().toString().trim();
            String relationship = et_relationship.getText().toString().trim();
            // Same rule as MainActivity's invite footer: exactly eleven digits once the ends are
            // trimmed.
            if (!phone.matches("\\d{11}")) {
                ToastUtils.showShort("请输入正确的手机号");
                return;
            }
            // Text made only of whitespace counts as empty, because it was trimmed above.
            if (TextUtils.isEmpty(relationship)) {
                ToastUtils.showShort("请输入与TA的关系");
                return;
            }
            Activity activity = getActivity();
            if (activity instanceof AddContactActivity) {
                ((AddContactActivity) activity).uploadContact(phone, relationship);
            } else if (activity instanceof SOSActivity) {
                ((SOSActivity) activity).uploadContact(phone, relationship);
            }
            dismiss();
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null intent leaves the typed number unchanged. A result without a
        // "phone" extra clears the field.
        if (requestCode == REQUEST_SELECT_CONTACT && resultCode == Activity.RESULT_OK && data != null) {
            et_phone.setText(data.getStringExtra("phone"));
        }
    }
}
