/*
 * Fills an AppViewHolder's view fields by looking up ids in the row layout, and clears them again
 * on unbind. Every lookup is required, so a layout missing any of the four ids fails when the
 * binding is created rather than later.
 */
package com.rallazo.halo.misc;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rallazo.halo.R;

public class AppViewHolder_ViewBinding implements Unbinder {
  private AppViewHolder target;

  public AppViewHolder_ViewBinding(AppViewHolder target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'icon'", ImageView.class);
    target.appName = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'appName'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.is_enabled, "field 'checkBox'", CheckBox.class);
    target.divider = Utils.findRequiredView(source, R.id.separator, "field 'divider'");
  }

  @Override
  public void unbind() {
    AppViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.appName = null;
    target.checkBox = null;
    target.divider = null;
  }
}
