/*
 * Writes a row's checkbox state back into its Row and fades the bound item view over 180 ms, to
 * full opacity when checked and half when not.
 */
package com.dorbenia.webcloner;

import android.widget.CompoundButton;

/** 行项目 checkbox 选中状态监听器，把选中状态写回 Row 并轻量过渡透明度。 */
public final class RowCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final ResourceAdapter.Row row;
    public final ResourceAdapter.VH holder;

    public RowCheckedListener(ResourceAdapter.Row row, ResourceAdapter.VH holder) {
        this.row = row;
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean checked) {
        row.checked = checked;
        holder.itemView.animate().alpha(checked ? 1f : 0.5f).setDuration(180).start();
    }
}
