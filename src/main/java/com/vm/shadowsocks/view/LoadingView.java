/*
 * Builds a centred spinner-and-text panel in code and appends it to the given content view, which
 * must be a ViewGroup or the cast in the constructor fails. The panel starts hidden; showLoading,
 * showRetry and hideLoading switch it between the spinner, the tappable failure text and gone.
 */
package com.vm.shadowsocks.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading / retry panel added to a content view (a ViewGroup): a spinner with "加载中...", or
 * "加载失败，点击重试" that runs the given listener on tap.
 */
public class LoadingView {

    private final LinearLayout panel;
    private final ProgressBar progressBar;
    private final TextView textView;

    public LoadingView(View contentView) {
        Context context = contentView.getContext();
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        // 16 dp in pixels, e.g. density 2.0 gives 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        textView.setTextColor(Color.GRAY);
        textView.setGravity(Gravity.CENTER);
        panel.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until showLoading or showRetry is called.
        panel.setVisibility(View.GONE);
        ((ViewGroup) contentView).addView(panel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setText("加载中...");
        // The retry listener is dropped so taps while loading do nothing; setClickable(false)
        // follows because setting a listener, even null, makes the view clickable again.
        panel.setOnClickListener(null);
        panel.setClickable(false);
        panel.setVisibility(View.VISIBLE);
    }

    /** Shows the failure text; a tap shows loading again and runs retry. */
    public void showRetry(final View.OnClickListener retry) {
        progressBar.setVisibility(View.GONE);
        textView.setText("加载失败，点击重试");
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is shown first, which also removes this listener, so a second tap can't
                // run retry twice.
                showLoading();
                retry.onClick(v);
            }
        });
        panel.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        panel.setVisibility(View.GONE);
    }
}
