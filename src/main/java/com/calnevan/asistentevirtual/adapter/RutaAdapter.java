/*
 * Binds a Realm query result of routes to a RecyclerView, one row per Ruta showing its
 * description, a formatted version and a load button. The host Activity supplies the data through
 * updateData, and until then the list is empty. Pressing a row's button calls
 * Log.finalizarNameLog, opens ControlVelocidadActivity with that route's id and finishes the host
 * Activity.
 */
package com.calnevan.asistentevirtual.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnevan.asistentevirtual.ControlVelocidadActivity;
import com.calnevan.asistentevirtual.R;
import com.calnevan.asistentevirtual.model.Ruta;
import com.calnevan.asistentevirtual.util.Log;

import io.realm.RealmResults;

public class RutaAdapter extends RecyclerView.Adapter<RutaAdapter.ViewHolder> {

    private Activity context;
    /**
     * Null until updateData is first called. getItemCount reports zero in that case, so
     * onBindViewHolder is never reached with a null list.
     */
    private RealmResults<Ruta> lista;

    public RutaAdapter(Activity context) {
        this.context = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDescripcion;
        private TextView tvVersion;
        private Button btnCargar;

        private ViewHolder(View itemView) {
            super(itemView);
            tvDescripcion = itemView.findViewById(R.id.tv_descripcion);
            tvVersion = itemView.findViewById(R.id.tv_version);
            btnCargar = itemView.findViewById(R.id.btn_cargar);
        }

    }

    @Override
    public RutaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_ruta, parent, false);
        return new RutaAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RutaAdapter.ViewHolder holder, final int position) {
        final Ruta ruta = lista.get(position);

        holder.tvDescripcion.setText(ruta.getDescripcion());
        holder.tvVersion.setText(context.getString(R.string.prompt_version, ruta.getVersion()));
        // Each bind sets a new listener that captures this position's Ruta, so a recycled holder
        // never loads the route it showed before.
        holder.btnCargar.setOnClickListener(btnView -> btnCargar(ruta));
    }

    @Override
    public int getItemCount() {
        return lista != null ? lista.size() : 0;
    }

    public void updateData(RealmResults<Ruta> lista) {
        this.lista = lista;
        // Rebinds every visible row, because no per-item change is computed.
        this.notifyDataSetChanged();
    }

    private void btnCargar(Ruta ruta) {
        Log.finalizarNameLog();
        Intent intent = new Intent(context, ControlVelocidadActivity.class);
        // The extra carries the route's long primary key under the key "rutaId", which the
        // receiving Activity has to read with the same name.
        intent.putExtra("rutaId", ruta.getRutaId());
        context.startActivity(intent);
        // Finishing the host removes the route list from the back stack, so going back from
        // ControlVelocidadActivity does not return here.
        context.finish();
    }

}
