/*
 * Shows one checkable row per resource type, with its count, in a RecyclerView list. The
 * constructor turns a type-to-count map into Row objects in the map's iteration order, all checked
 * at first. Binding copies a Row into a recycled VH and writes checkbox changes straight back into
 * that same Row. The public rows list therefore holds the current selection for callers to read,
 * and unchecked rows are drawn at half alpha.
 */
package com.dorbenia.webcloner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.VH> {

    /**
     * Mutable per-row state; checked is changed in place by the row's checkbox listener and by
     * selectAll.
     */
    public static class Row {
        public ResourceType type;
        public int count;
        public boolean checked;
    }

    public final java.util.ArrayList<Row> rows = new java.util.ArrayList<>();

    public ResourceAdapter(LinkedHashMap<ResourceType, Integer> sizes) {
        for (java.util.Map.Entry<ResourceType, Integer> e : sizes.entrySet()) {
            Row r = new Row();
            r.type = e.getKey();
            // The Integer value is unboxed here, so a null count in the map throws
            // NullPointerException.
            r.count = e.getValue();
            r.checked = true;
            rows.add(r);
        }
    }

    @NonNull
    @Override
    public final VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_resource, parent, false);
        return new VH(v);
    }

    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position) {
        Row row = rows.get(position);
        holder.checkBox.setText(row.type.label);
        holder.countView.setText(String.valueOf(row.count));

        // Detach the listener so recycling the view does not flip the previous row's state
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(row.checked);
        holder.itemView.setAlpha(row.checked ? 1.0f : 0.5f);
        // The lambda captures the Row for this position, so a toggle updates exactly the row the
        // holder is showing now.
        holder.checkBox.setOnCheckedChangeListener((b, c) -> {
            row.checked = c;
            holder.itemView.setAlpha(c ? 1.0f : 0.5f);
        });
    }

    /** 全选 / 全不选，并重绘全部行 */
    public final void selectAll(boolean checked) {
        for (Row r : rows) r.checked = checked;
        // Every row may have changed, so the whole list is rebound rather than individual items.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return rows.size();
    }

    public static class VH extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;

        public final TextView countView;
        public VH(@NonNull View v) {
            super(v);
            checkBox = v.findViewById(R.id.check);
            countView = v.findViewById(R.id.count);
        }
    }
}
