/*
 * Shows one page that is either a local drawable (the ad type) or a news item read from a string
 * map with "title", "imageUrl" and "link" keys. Each data constructor also stores its input in the
 * fragment arguments, and onCreate rebuilds all state from them, so a fragment recreated through
 * the empty constructor shows the same page. onViewCreated then fills the title and image. A click
 * on the image opens the news detail screen with the item's link, and only news pages react to it.
 */
package com.aldetia.personal.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.main.BaseFragment;
import com.galravio.personal.homepage.NewsDetailActvity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_homepage_news_layout)
public class CloudNewsFragment extends BaseFragment {

    @ViewInject(com.galravio.vm_xbtvps.R.id.homepage_fragment_news_iv)
    ImageView mIvNews;
    @ViewInject(com.galravio.vm_xbtvps.R.id.homepage_fragment_news_tv)
    TextView mTvTitle;
    private boolean isAdType;
    private int imageResource;
    private Map<String, String> newsContent;

    @Event(R.id.homepage_fragment_news_iv)
    private void clickImage(View view) {
        // Ad pages never read newsContent because the !isAdType test comes first; a news page with
        // no "link" yet shows a retry-later toast instead of opening the detail screen.
        if (!isAdType && newsContent.get("link") != null) {
            // The main activity's static instance is the Context here, so it must still be alive
            // when the image is clicked.
            Intent intent = new Intent(CloudMainActivity.instance, NewsDetailActvity.class);
            intent.putExtra("link", newsContent.get("link"));
            startActivity(intent);
            showForwardAnim();
        } else {
            if (!isAdType) {
                ToastUtil.showShort("正在加载新闻，请稍后重试");
            }
        }
    }

    /**
     * Used when the framework creates the fragment again (rotation, process restore); onCreate
     * reads the page back from the arguments the other constructors set.
     */
    public CloudNewsFragment() {
    }

    /**
     * 广告类型
     */
    public CloudNewsFragment(int imageResource) {
        this.imageResource = imageResource;
        isAdType = true;
        Bundle args = new Bundle();
        args.putInt("imageResource", imageResource);
        setArguments(args);
    }

    /**
     * 新闻
     *
     * @param newsContent
     */
    public CloudNewsFragment(Map<String, String> newsContent) {
        this.newsContent = newsContent;
        isAdType = false;
        Bundle args = new Bundle();
        // Copied into a HashMap because a Bundle stores only Serializable values, and the Map
        // interface is not Serializable.
        args.putSerializable("newsContent", new HashMap<String, String>(newsContent));
        setArguments(args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type is read from the presence of the "imageResource" key, not its value, so an ad
        // with resource 0 still counts as an ad; news pages lack the key, so getInt gives 0 and
        // getSerializable gives the map, while ad pages get a null map.
        isAdType = getArguments().containsKey("imageResource");
        imageResource = getArguments().getInt("imageResource");
        newsContent = (Map<String, String>) getArguments().getSerializable("newsContent");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isAdType) {
            // Guards a null map or a missing view, which would otherwise throw here.
            try {
                mTvTitle.setText(newsContent.get("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        setImage();
    }

    private void setImage() {
        String url = null;

        if (!isAdType) {
            try {
                url = newsContent.get("imageUrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Ad pages show only the image, so the title view is removed from the layout.
            mTvTitle.setVisibility(View.GONE);
        }
        if (isAdType) {
            mIvNews.setImageResource(imageResource);
        } else {
            // News images are center-cropped to fill the view and kept in the memory cache.
            ImageOptions imageOptions = new ImageOptions.Builder().setCrop(true).setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setUseMemCache(true).build();
            x.image().bind(mIvNews, url, imageOptions);
        }
    }

}
