/*
 * Lets a list row ask its host to start dragging it.
 */
package com.soldarix.bluelogg.filesmanager;

import androidx.recyclerview.widget.RecyclerView;

public interface DragListener{

    void requestDrag(RecyclerView.ViewHolder viewHolder);

}
