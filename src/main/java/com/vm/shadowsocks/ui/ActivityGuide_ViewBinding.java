/*
 * Connects ActivityGuide's content and viewpager_images fields to the views with matching ids.
 * When only the activity is given, it looks them up in the window's decor view, and it clears both
 * fields again on unbind.
 */
package com.vm.shadowsocks.ui;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vm.shadowsocks.R;

public class ActivityGuide_ViewBinding implements Unbinder {
  private ActivityGuide target;

  public ActivityGuide_ViewBinding(ActivityGuide target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityGuide_ViewBinding(ActivityGuide target, View source) {
    this.target = target;

    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", RelativeLayout.class);
    target.viewpager_images = Utils.findRequiredViewAsType(source, R.id.viewpager_images, "field 'viewpager_images'", ViewPager.class);
  }

  @Override
  public void unbind() {
    ActivityGuide target = this.target;
    // unbind may run only once: a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.content = null;
    target.viewpager_images = null;
  }
}
