/*
 * Chained setters store a dialog's texts, colours and listener in fields and return this. onCreate
 * inflates dialog_common once and copies those fields into the title, the message and the two
 * buttons. Each button then dismisses the dialog and calls one method of the single stored
 * listener: the positive button calls onPositiveClick and the negative button calls
 * onNegtiveClick.
 */
package com.priralio.tanshu.window;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priralio.tanshu.R;

/**
 * Message dialog with an optional title and two buttons. Either button dismisses the dialog
 * before calling the listener. The setters must be called before show().
 */
public class CommonDialog extends Dialog {
    private String title;
    private String message;
    /**
     * These default button labels stay in place unless setPositive or setNegtive replaces them
     * before onCreate runs.
     */
    private String positive = "确定";
    private String negtive = "取消";
    /**
     * Colours reach TextView.setTextColor(int) directly, so they must be packed ARGB colour
     * values, not colour resource ids.
     */
    private int positiveColor;
    private int negtiveColor;
    /**
     * There is no default. Both click handlers call this listener without a check, so it must be
     * set before either button is tapped.
     */
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        TextView tvTitle = findViewById(R.id.tv_dialog_title);
        // TextUtils.isEmpty is true for both null and "", so a title that was never set hides the
        // view. GONE also frees the space the view would take.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        TextView tvMessage = findViewById(R.id.tv_dialog_message);
        tvMessage.setText(message);
        Button btnNegtive = findViewById(R.id.btn_negtive);
        btnNegtive.setText(negtive);
        // 0 means unset: the layout's colour stays.
        if (negtiveColor != 0) {
            btnNegtive.setTextColor(negtiveColor);
        }
        btnNegtive.setOnClickListener(v -> {
            // Dismissing first means the dialog is already closed when the callback runs, even if
            // the callback opens another dialog or finishes the activity.
            dismiss();
            onClickBottomListener.onNegtiveClick();
        });
        Button btnPositive = findViewById(R.id.btn_positive);
        btnPositive.setText(positive);
        if (positiveColor != 0) {
            btnPositive.setTextColor(positiveColor);
        }
        btnPositive.setOnClickListener(v -> {
            dismiss();
            onClickBottomListener.onPositiveClick();
        });
    }

    /**
     * This overloads Dialog.setTitle(CharSequence). A String argument picks this method, which
     * only stores the text for the layout's own title view and returns this for chaining.
     */
    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public CommonDialog setNegtive(String negtive) {
        this.negtive = negtive;
        return this;
    }

    public CommonDialog setPositiveBnColor(int color) {
        this.positiveColor = color;
        return this;
    }

    public CommonDialog setNegtiveBnColor(int color) {
        this.negtiveColor = color;
        return this;
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener listener) {
        this.onClickBottomListener = listener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
