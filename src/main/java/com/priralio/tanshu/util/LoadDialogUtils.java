/*
 * Keeps at most one loading dialog in a static field. Showing a new dialog first closes the
 * current one, and closeDialog clears the field. The dialog cannot be closed by tapping outside
 * it.
 */
package com.priralio.tanshu.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.priralio.tanshu.R;

/**
 * One shared loading dialog: opening a new one closes the previous one.
 */
public class LoadDialogUtils {
    private static Dialog mDialog;

    public static void showLoadingDialog(Context context) {
        // Same as the two-argument form, with a fixed loading text.
        showLoadingDialog(context, "加载中...");
    }

    public static void showLoadingDialog(Context context, String msg) {
        closeDialog();
        // The dialog is tied to the given Context, so it belongs to that screen's window.
        mDialog = new Dialog(context, R.style.MyDialog);
        mDialog.setContentView(R.layout.dialog_loading);
        TextView tvMsg = mDialog.findViewById(R.id.tv_loading_msg);
        tvMsg.setText(msg);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public static void closeDialog() {
        // The isShowing check skips dismissing a dialog that is not on screen. The field is
        // cleared either way, so calling this twice does nothing the second time.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
