package com.rallazo.halo.misc;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rallazo.halo.R;
import com.rallazo.halo.misc.glide.ApplicationIconDecoder;
import com.rallazo.halo.misc.glide.PassthroughModelLoader;
import com.rallazo.simpleadapter.SimpleAdapter;

/**
 * Rows of list_item_app: the app's icon loaded by package name, its label and, where the list
 * has one, a check box.
 */
public abstract class AppListAdapter<I> extends SimpleAdapter<I, AppViewHolder> {

    public AppListAdapter(AppCompatActivity activity) {
        super(activity);
    }

    protected abstract String getPackageName(I item);

    protected abstract CharSequence getName(I item);

    /**
     * The check box state of the row; null hides the check box.
     */
    protected Boolean isChecked(I item) {
        return null;
    }

    @Override
    protected AppViewHolder createViewHolder(View v, int viewType) {
        return new AppViewHolder(v);
    }

    @Override
    protected int getLayoutResource(int viewType) {
        return R.layout.list_item_app;
    }

    @Override
    protected void bind(AppViewHolder holder, I item) {
        Glide.with(getActivity())
                .using(new PassthroughModelLoader(), String.class)
                .from(String.class)
                .as(Drawable.class)
                .decoder(new ApplicationIconDecoder(getActivity()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(getPackageName(item))
                .into(holder.icon);
        holder.appName.setText(getName(item));
        Boolean checked = isChecked(item);
        holder.checkBox.setVisibility(checked == null ? View.GONE : View.VISIBLE);
        if (checked != null) holder.checkBox.setChecked(checked);
    }

    @Override
    protected void unbind(AppViewHolder holder) {
        // A recycled row must not receive the icon of the row it showed before.
        Glide.clear(holder.icon);
    }
}
