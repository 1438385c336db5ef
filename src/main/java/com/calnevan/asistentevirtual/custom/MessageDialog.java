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
 * Shows a title, a message and an Aceptar button. The arguments are "TITLE" (String) and
 * "MESSAGE" (CharSequence, so it may carry HTML markup).
 */
public class MessageDialog extends DialogFragment {

    private static final String TAG = "MessageDialog";

    /**
     * Kept in a field only, so it does not survive recreation.
     */
    private View.OnClickListener onClickAceptarListener;

    public static MessageDialog newInstance(String title, CharSequence message) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putCharSequence("MESSAGE", message);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setOnClickAceptarListener(View.OnClickListener onClickAceptarListener) {
        this.onClickAceptarListener = onClickAceptarListener;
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
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        TextView tvTitulo = view.findViewById(R.id.tv_dialog_titulo);
        TextView tvMensaje = view.findViewById(R.id.tv_dialog_mensaje);
        Bundle arguments = getArguments();
        if (arguments != null) {
            tvTitulo.setText(arguments.getString("TITLE"));
            tvMensaje.setText(arguments.getCharSequence("MESSAGE"));
        }
        // The dialog closes first, then the listener runs.
        view.findViewById(R.id.btn_dialog_aceptar).setOnClickListener(btnView -> {
            dismiss();
            if (onClickAceptarListener != null) {
                onClickAceptarListener.onClick(btnView);
            }
        });
        return view;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

}
