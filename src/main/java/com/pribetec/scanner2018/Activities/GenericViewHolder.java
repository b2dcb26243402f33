/*
 * Base view holder for list rows; each subclass fills its views for a list position in
 * setDataOnView.
 */
package com.pribetec.scanner2018.Activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

abstract class GenericViewHolder extends RecyclerView.ViewHolder {

    public GenericViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setDataOnView(int listPosition);
}
