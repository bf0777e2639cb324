/*
 * Wires the img_back view of an STProxySettings to its img_backClick through a debouncing click
 * listener, and removes that wiring again on unbind.
 */
package com.vm.shadowsocks.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vm.shadowsocks.R;

/**
 * Binds STProxySettings' @OnClick(R.id.img_back) (the back button closes the screen), written by
 * hand like ActivityGuide_ViewBinding since no annotation processor runs.
 */
public class STProxySettings_ViewBinding implements Unbinder {
  private STProxySettings target;

  private View view_img_back;

  public STProxySettings_ViewBinding(STProxySettings target) {
    // Looks img_back up under the window's decor view, so the activity's content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  public STProxySettings_ViewBinding(final STProxySettings target, View source) {
    this.target = target;

    // Throws when source holds no img_back view.
    View view = Utils.findRequiredView(source, R.id.img_back, "method 'img_backClick'");
    view_img_back = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.img_backClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Drops the listener so the view no longer keeps the screen reachable.
    view_img_back.setOnClickListener(null);
    view_img_back = null;
  }
}
