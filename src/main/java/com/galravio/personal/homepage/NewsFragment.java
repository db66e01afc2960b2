/*
 * Shows one homepage slide, either an ad image or a news item with image and title. The
 * constructor used fixes the kind through isAdType; onViewCreated then fills the title for news
 * and calls setImage, which picks the image URL and scaling for that kind and hands them to the
 * xUtils image loader. Taps reach clickImage, which opens NewsDetailActvity with the item's "link"
 * for news and does nothing for ads.
 */
package com.galravio.personal.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.main.BaseFragment;
import com.galravio.main.MainActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import java.util.Map;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_homepage_news_layout)
public class NewsFragment extends BaseFragment {

    /**
     * Taps on an ad slot are ignored. A news tap opens the detail page only once the map holds a
     * "link"; a page the system re-created with no map shows the loading toast.
     */
    @Event(com.galravio.vm_xbtvps.R.id.homepage_fragment_news_iv)
    private void clickImage(View view) {
        //点击了广告图
        if (isAdType) {
            //不做任何处理
            return;
        }
        //判断是否有网络链接
        if (newsContent == null || newsContent.get("link") == null) {
            ToastUtil.showShort("正在加载新闻，请稍后重试");
            return;
        }
        //点击了新闻，开启新闻页面
        Intent intent = new Intent(MainActivity.instance, NewsDetailActvity.class);
        intent.putExtra("link", newsContent.get("link"));
        startActivity(intent);
        showForwardAnim();
    }

    @ViewInject(com.galravio.vm_xbtvps.R.id.homepage_fragment_news_iv)
    ImageView mIvNews;
    @ViewInject(com.galravio.vm_xbtvps.R.id.homepage_fragment_news_tv)
    TextView mTvTitle;
    /**
     * 标记是否是广告位
     */
    private boolean isAdType;
    /**
     * Map read for the "title", "imageUrl" and "link" keys; null for ads and for the no-argument
     * constructor.
     */
    private Map<String, String> newsContent;
    /**
     * Image address shown for an ad; null for news.
     */
    private String adUrl;

    /**
     * Leaves isAdType false and both data fields null, so the title and image lookups below throw
     * inside their try blocks and leave the view without text and the URL null.
     */
    public NewsFragment() {
    }

    /**
     * 广告位新闻到这里
     */
    public NewsFragment(String adUrl) {
        this.adUrl = adUrl;
        isAdType = true;
    }

    /**
     * 新闻推荐位到这里
     */
    public NewsFragment(Map<String, String> newsContent) {
        this.newsContent = newsContent;
        isAdType = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isAdType) {
            try {
                // Inside try because newsContent is null when the no-argument constructor was
                // used.
                mTvTitle.setText(newsContent.get("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setImage();
    }

    /**
     * 设置图片
     */
    private void setImage() {
        //判断类型
        String url = null;
        if (!isAdType) {
            //新闻设置文字和图片
            try {
                // Stays null if the map has no "imageUrl" key.
                url = newsContent.get("imageUrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            url = adUrl;
            //因为广告位不需要展示文字，所以在这里设置不可见
            mTvTitle.setVisibility(View.GONE);
        }

        ImageOptions imageOptions;
        // Ads stretch to fill the view (FIT_XY) and may distort; news keeps its aspect ratio and
        // crops the overflow (CENTER_CROP). Both use the memory cache.
        if (isAdType) {
            //如果是广告
            imageOptions = new ImageOptions.Builder()
                    .setCrop(true)
                    .setImageScaleType(ImageView.ScaleType.FIT_XY)
                    .setUseMemCache(true)
                    .build();
        } else {
            //如果是新闻
            imageOptions = new ImageOptions.Builder()
                    .setCrop(true)
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setUseMemCache(true)
                    .build();
        }
        // Loads the image asynchronously into mIvNews using the URL and options chosen above.
        x.image().bind(mIvNews, url, imageOptions);
    }
}
