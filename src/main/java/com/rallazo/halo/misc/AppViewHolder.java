/*
 * Holds the views of one app row in a RecyclerView list. The constructor fills the four public
 * fields through ButterKnife, which hands the work to AppViewHolder_ViewBinding.
 */
package com.rallazo.halo.misc;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AppViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView appName;
    public CheckBox checkBox;
    public View divider;

    public AppViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

}
