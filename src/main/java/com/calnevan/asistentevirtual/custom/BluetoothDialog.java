/*
 * Builds a pick list from the default adapter's bonded devices and reports the chosen one through
 * a listener set at creation. onCreateView copies each device's name and address into a map, a
 * SimpleAdapter binds those maps to the two text lines of a standard row, and the click handler
 * reads the same list back by position. The dialog is dismissed before the listener runs, and with
 * a null listener the pick is simply dropped.
 */
package com.calnevan.asistentevirtual.custom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calnevan.asistentevirtual.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired Bluetooth devices, each row with its name and address. Picking one hands it
 * to the listener and closes the dialog.
 */
public class BluetoothDialog extends DialogFragment {

    /**
     * Fixed fragment tag used by show(FragmentManager).
     */
    private static final String TAG = "BluetoothDialog";
    /**
     * NAME and ADDRESS are both the keys written into each row map and the keys the SimpleAdapter
     * maps onto text1 and text2, so both uses must change together.
     */
    private static final String NAME = "name";
    private static final String ADDRESS = "address";

    public interface BluetoothDialogListener {

        void selectedDispositivo(String name, String address);

    }

    /**
     * Kept in a field only, so it does not survive recreation.
     */
    private BluetoothDialogListener listener;

    /**
     * The listener goes into a field, not the arguments Bundle, because it cannot be put in a
     * Bundle.
     */
    public static BluetoothDialog newInstance(BluetoothDialogListener listener) {
        BluetoothDialog dialog = new BluetoothDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws its own title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * The Bluetooth permission lint check is silenced here, so the permission must already be held
     * when the dialog is shown.
     */
    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bluetooth, container, false);

        List<Map<String, String>> dispositivos = new ArrayList<>();
        // With no bonded devices the list stays empty and the dialog shows no rows.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            Map<String, String> dispositivo = new HashMap<>();
            dispositivo.put(NAME, device.getName());
            dispositivo.put(ADDRESS, device.getAddress());
            dispositivos.add(dispositivo);
        }

        ListView lvDispositivos = view.findViewById(R.id.lv_dispositivos);
        lvDispositivos.setAdapter(new SimpleAdapter(getContext(), dispositivos,
                android.R.layout.simple_list_item_2, new String[]{NAME, ADDRESS},
                new int[]{android.R.id.text1, android.R.id.text2}));
        // The row is looked up by position, so the clicked view itself is not needed.
        lvDispositivos.setOnItemClickListener((parent, itemView, position, id) -> {
            // The position indexes the same list the adapter was built from, with nothing filtered
            // or reordered.
            Map<String, String> dispositivo = dispositivos.get(position);
            // Dismissing first means the listener can open another dialog without this one still
            // on screen.
            dismiss();
            if (listener != null) {
                listener.selectedDispositivo(dispositivo.get(NAME), dispositivo.get(ADDRESS));
            }
        });
        return view;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

}
