/*
 * Shows a splash image, then after three seconds routes to the next screen from stored
 * preferences. Without the "welcome" flag it opens WelcomeActivity. Otherwise personal auto-login
 * opens MainActivity, company auto-login opens CompanyMonitorActivity, and neither opens
 * LoginActivity. The image is a cached file named after the last path segment of the stored start
 * URL, or the bundled drawable when that file cannot be decoded.
 */
package com.galravio.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.jpush.android.api.InstrumentedActivity;

import com.galravio.application.Resource;
import com.galravio.application.TrackingConfig;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 启动界面
 */
@ContentView(R.layout.activity_start)
public class StartActivity extends InstrumentedActivity {
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_start_welcome_image_iv)
    ImageView mIvWelcome;

    /**
     * Created when the activity is constructed on the main thread, so the delayed routing runs on
     * the main looper.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            if ((Boolean) CommonUtil.getPreference("welcome", Boolean.class)) {
                // Personal auto-login is checked before company auto-login, so the personal one
                // wins when both are set.
                if ((Boolean) CommonUtil.getPreference("pAutoLogin", Boolean.class)) {
                    intent.setClass(StartActivity.this, MainActivity.class);
                } else if ((Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
                    intent.setClass(StartActivity.this, CompanyMonitorActivity.class);
                    // A false flag and an empty plate mark this as an ordinary launch rather than
                    // an opened notification.
                    intent.putExtra("isNoticeClick",false);
                    intent.putExtra("plate", "");
                }else {
                    intent.setClass(StartActivity.this, LoginActivity.class);
                }
            } else {
                intent.setClass(StartActivity.this, WelcomeActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        // The routing is posted before the image loads, so the 3000 ms delay counts from this
        // point.
        handler.postDelayed(runnable, 3000);
        Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
        initImage();
    }

    /**
     * 图片加载
     */
    private void initImage() {
        String url = (String) CommonUtil.getPreference("StartUrl", String.class);
        // Only the last path segment is kept: "img/start.png" gives "start.png". A URL with no "/"
        // gives lastIndexOf -1, so the whole string is used.
        String imageName = url.substring(url.lastIndexOf("/") + 1, url.length());
        Bitmap bitmap = BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH + imageName);
        // decodeFile returns null when the file is missing or cannot be decoded, which brings in
        // the bundled image.
        if(bitmap == null){
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_image);
        }
        mIvWelcome.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending routing means a splash screen that is closed early starts no
        // further activity.
        handler.removeCallbacks(runnable);
    }
}
