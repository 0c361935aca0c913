/*
 * Plain Dialog asking a yes/no question in a title-less custom layout. The constructor only stores
 * the texts and the FlagCallback. onCreate binds and fills the views when the dialog is first
 * created, and the single click handler turns a button tap into onResult(true) or onResult(false)
 * before closing.
 */
package com.jalratix.shopnow.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.FlagCallback;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView titleView, contentView;
    private String positiveText;
    private String negativeText, title, content;
    /**
     * These fields are public but stay null until onCreate has run, which happens when the dialog
     * is first shown.
     */
    public Button positiveButton, negativeButton;
    private FlagCallback listener;

    public ConfirmDialog(Context context, String titleText, String contentText, String confirmText, String cancelText, FlagCallback listener) {
        super(context);
        this.positiveText = confirmText;
        this.negativeText = cancelText;
        this.listener = listener;
        this.content = contentText;
        this.title = titleText;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id, and the listener is called without a null check, so
        // it must be non-null for either button to work.
        switch (v.getId()) {

            case R.id.negative_btn:
                listener.onResult(false);
                dismiss();

                break;
            case R.id.positive_btn:

                listener.onResult(true);
                dismiss();
                break;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view_new);

        positiveButton = (Button) findViewById(R.id.positive_btn);
        negativeButton = (Button) findViewById(R.id.negative_btn);
        contentView = (TextView) findViewById(R.id.content_tv);
        titleView = (TextView) findViewById(R.id.title_tv);

        // Only the body is parsed as HTML, so tags in content are rendered while the title is
        // shown as plain text.
        contentView.setText(Html.fromHtml(content));
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        titleView.setText(title);
    }
}
