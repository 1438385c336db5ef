/*
 * Shows a title and a message with a yes and a no button, and reports which one was pressed. The
 * title and message travel in the fragment arguments, so they come back when the fragment is
 * recreated. The listener lives only in a field set by newInstance. onCreateView fills the two
 * text views from the arguments and wires each button to dismiss the dialog and then call the
 * matching listener method.
 */
package com.calnevan.asistentevirtual.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calnevan.asistentevirtual.R;

/**
 * Asks a yes/no question. Each button closes the dialog and then calls the listener.
 */
public class ConfirmDialog extends DialogFragment {

    private static final String TAG = "ConfirmDialog";

    public interface ConfirmDialogListener {

        void onConfirmDialogPositive(ConfirmDialog confirmDialog);

        void onConfirmDialogNegative(ConfirmDialog confirmDialog);

    }

    /**
     * Kept in a field only, so it does not survive recreation.
     */
    private ConfirmDialogListener listener;

    /**
     * The "TITLE" and "MESSAGE" keys must match the ones read in onCreateView.
     */
    public static ConfirmDialog newInstance(String title, String message, ConfirmDialogListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("MESSAGE", message);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws its own title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        TextView tvTitulo = view.findViewById(R.id.tv_dialog_titulo);
        TextView tvMensaje = view.findViewById(R.id.tv_dialog_mensaje);
        Bundle arguments = getArguments();
        // Arguments are null only when the dialog is built without newInstance; the text views
        // then keep the layout's text.
        if (arguments != null) {
            tvTitulo.setText(arguments.getString("TITLE"));
            tvMensaje.setText(arguments.getString("MESSAGE"));
        }
        view.findViewById(R.id.btn_dialog_si).setOnClickListener(btnView -> {
            dismiss();
            if (listener != null) {
                // Passing this lets one listener tell apart several confirm dialogs it has opened.
                listener.onConfirmDialogPositive(this);
            }
        });
        view.findViewById(R.id.btn_dialog_no).setOnClickListener(btnView -> {
            dismiss();
            if (listener != null) {
                listener.onConfirmDialogNegative(this);
            }
        });
        return view;
    }

    /**
     * Uses a fixed tag, so the dialog can be found again through the manager.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

}
