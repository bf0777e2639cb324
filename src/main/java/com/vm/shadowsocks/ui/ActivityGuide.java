/*
 * Shows a full-screen, swipeable guide of three images and moves on to the main screen when any
 * image is tapped. onCreate reads the display size and picks the landscape or portrait image set
 * from the current orientation. It decodes each image into its own ImageView and collects the
 * views in a list, which the inner PagerAdapter serves page by page. Every tap goes through
 * enterMainActivity, which opens the next screen and closes this one.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.STProxyOwnUse;
import com.vm.shadowsocks.utils.RxImageTool;
import com.vm.shadowsocks.utils.SystemBarUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityGuide extends Activity {
    @BindView(R.id.content)
    RelativeLayout content;
    @BindView(R.id.viewpager_images)
    ViewPager viewpager_images;

    /**
     * Filled once in onCreate with the page views in display order. The adapter holds this same
     * list, so index i here is page i.
     */
    private List<ImageView> mImageList;
    private ViewPagerAdapter mAdapter;

    /**
     * Callers should pass an Activity context, because the Intent is started without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ActivityGuide.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ButterKnife.bind(this);

        SystemBarUtils.setStatusBarColor(this, getResources().getColor(R.color.translate));

        // The display size in pixels is passed as the requested width and height when each guide
        // image is decoded.
        Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        mImageList = new ArrayList<>();

        // The orientation is read once here, so the image set chosen now stays for the life of
        // this instance. If the configuration reports neither landscape nor portrait, no views are
        // added and the pager shows zero pages.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Each page is built the same way: a CENTER_CROP ImageView, so the image fills the
            // page and any overflow is cropped, is given its bitmap and appended to the list in
            // page order.
            ImageView viewBanner1 = new ImageView(this);
            viewBanner1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBanner1.setLayoutParams(new ViewPager.LayoutParams());
            //设置图片显示
            Bitmap guide1_heng = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.guide1_heng, screenWidth, screenHeight);
            viewBanner1.setImageBitmap(guide1_heng);
            mImageList.add(viewBanner1);

            ImageView viewBanner2 = new ImageView(this);
            viewBanner2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBanner2.setLayoutParams(new ViewPager.LayoutParams());
            //设置图片显示
            Bitmap guide2_heng = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.guide2_heng, screenWidth, screenHeight);
            viewBanner2.setImageBitmap(guide2_heng);
            mImageList.add(viewBanner2);

            ImageView viewBanner3 = new ImageView(this);
            viewBanner3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBanner3.setLayoutParams(new ViewPager.LayoutParams());
            //设置图片显示
            Bitmap guide3_heng = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.guide3_heng, screenWidth, screenHeight);
            viewBanner3.setImageBitmap(guide3_heng);
            mImageList.add(viewBanner3);

            // Tapping any of the three pages ends the guide at once, whichever page is showing.
            viewBanner1.setOnClickListener(item -> {
                enterMainActivity();
            });
            viewBanner2.setOnClickListener(item -> {
                enterMainActivity();
            });
            viewBanner3.setOnClickListener(item -> {
                enterMainActivity();
            });
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Same three-page construction as the landscape branch, using the portrait image set.
            ImageView viewBanner1 = new ImageView(this);
            viewBanner1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBanner1.setLayoutParams(new ViewPager.LayoutParams());
            //设置图片显示
            Bitmap guide1_shu = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.guide1_shu, screenWidth, screenHeight);
            viewBanner1.setImageBitmap(guide1_shu);
            mImageList.add(viewBanner1);

            ImageView viewBanner2 = new ImageView(this);
            viewBanner2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBanner2.setLayoutParams(new ViewPager.LayoutParams());
            //设置图片显示
            Bitmap guide2_shu = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.guide2_shu, screenWidth, screenHeight);
            viewBanner2.setImageBitmap(guide2_shu);
            mImageList.add(viewBanner2);

            ImageView viewBanner3 = new ImageView(this);
            viewBanner3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBanner3.setLayoutParams(new ViewPager.LayoutParams());
            //设置图片显示
            Bitmap guide3_shu = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.guide3_shu, screenWidth, screenHeight);
            viewBanner3.setImageBitmap(guide3_shu);
            mImageList.add(viewBanner3);

            viewBanner1.setOnClickListener(item -> {
                enterMainActivity();
            });
            viewBanner2.setOnClickListener(item -> {
                enterMainActivity();
            });
            viewBanner3.setOnClickListener(item -> {
                enterMainActivity();
            });
        }

        // The adapter keeps a reference to mImageList, so the list must be complete before this
        // point.
        mAdapter = new ViewPagerAdapter(mImageList);
        viewpager_images.setAdapter(mAdapter);
        viewpager_images.setCurrentItem(0);
    }

    /**
     * finish() removes the guide from the back stack, so pressing Back on the next screen does not
     * return here.
     */
    private void enterMainActivity() {
        STProxyOwnUse.startActivity(this);
        finish();
    }

    /**
     * Serves the prebuilt ImageViews instead of creating pages on demand, so a page's view is
     * reused whenever the pager brings it back into range.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        List<ImageView> mImageViews;

        public ViewPagerAdapter(List<ImageView> list) {
            mImageViews = list;
        }

        @Override
        public int getCount() {
            return mImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison is enough to match a view to its page.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view must be removed here before instantiateItem can add the same ImageView
            // again, because a View that still has a parent cannot be added a second time.
            container.removeView(mImageViews.get(position));
        }

        @Override
        public ImageView instantiateItem(ViewGroup container, int position) {
            if (position < mImageViews.size()) {
                ImageView imageView = mImageViews.get(position);
                container.addView(imageView);
                return imageView;
            } else {
                enterMainActivity();
                ImageView imageView = mImageViews.get(position % mImageViews.size());
                container.addView(imageView);
                return imageView;
            }
        }
    }
}
