/*
 * Builds an app-update prompt from a custom layout with a subtitle and two tappable texts, and
 * reports the user's choice through a BooleanCallback. newInstance keeps the texts both in fields
 * and in the argument bundle. onCreateDialog reads the bundle back, using the fields as fallbacks,
 * fills the views and wires the two texts to report true or false and then dismiss.
 */
package com.jalratix.shopnow.utils.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.BooleanCallback;

public class AppUpdateDialogFragment extends DialogFragment {

    private String subTitle = "";
    private String downloadText = "";
    private String cancelText = "";

    private TextView subTitleView, downloadView, cancelView;
    private BooleanCallback listener;


    /**
     * The listener goes only into a field, not into the bundle, so an instance the system
     * recreates from its arguments keeps its texts but has no listener.
     */
    public static AppUpdateDialogFragment newInstance(String subTitle, String downloadText, String cancelText, BooleanCallback listener) {
        AppUpdateDialogFragment dialog = new AppUpdateDialogFragment();
        dialog.subTitle = subTitle;
        dialog.downloadText = downloadText;
        dialog.cancelText = cancelText;
        dialog.listener = listener;

        Bundle args = new Bundle();
        args.putString("sub_title", subTitle);
        args.putString("download_text", downloadText);
        args.putString("cancel_text", cancelText);
        dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Values from the arguments take priority; the field values serve only as defaults when a
        // key is absent, which keeps the texts after recreation.
        Bundle args = getArguments();
        if (args != null) {
            subTitle = args.getString("sub_title", subTitle);
            downloadText = args.getString("download_text", downloadText);
            cancelText = args.getString("cancel_text", cancelText);
        }
        final androidx.appcompat.app.AlertDialog.Builder builder;
        builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        final View dialogView = View.inflate(getActivity(), R.layout.dialog_alert_app_update_view, null);

        subTitleView = (TextView) dialogView.findViewById(R.id.sub_title_tv);
        subTitleView.setText(subTitle);

        downloadView = (TextView) dialogView.findViewById(R.id.download_tv);
        downloadView.setText(downloadText);
        cancelView = (TextView) dialogView.findViewById(R.id.cancel_tv);
        cancelView.setText(cancelText);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null on a recreated instance, so the tap still closes the dialog
                // even when there is nobody to tell.
                if (listener != null) {
                    listener.onResult(true);
                }
                dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(false);
                }
                dismiss();
            }
        });

        builder.setView(dialogView);
        builder.setCancelable(false);
        return builder.create();
    }
}
