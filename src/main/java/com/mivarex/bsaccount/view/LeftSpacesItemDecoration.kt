/*
 * Sets the item offsets of a RecyclerView list.
 */
package com.mivarex.bsaccount.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves leftSpace pixels before every item but the first.
 */
class LeftSpacesItemDecoration(private val leftSpace: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 gets no offset. So does a view being removed, whose adapter position is
        // NO_POSITION (-1).
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = leftSpace
        }
    }
}
