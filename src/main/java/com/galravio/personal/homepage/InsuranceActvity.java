/*
 * Shows one of ten fixed web pages inside an in-app WebView, chosen by the integer "index" extra
 * and titled by the "title" extra of the starting Intent. onCreate reads both extras, then init
 * configures the WebView, loads insuranceUrl[index] and shows a progress bar. MyWebViewClient
 * hides that bar when a page finishes or fails, and keeps followed links inside the same WebView,
 * except tel: links, which go to the system. The back key walks the WebView history first and
 * closes the activity only when no history is left.
 */
package com.galravio.personal.homepage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_insurance)
public class InsuranceActvity extends BaseActivity {
    /**
     * Position in the URL array built by init; defaults to 0 when the caller sends no "index"
     * extra.
     */
    private int index;
    /**
     * Toolbar title handed to the base init; null when the starting Intent has no "title" extra.
     */
    private String title;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insurance_web)
    WebView insuranceWeb;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insurance_linear)
    LinearLayout linear;
    /**
     * Ten page addresses that init packs in this declaration order, so the order is what the
     * "index" extra selects: 0 is pingan, 3 is pinganclaim, 9 is carAccident.
     */
    private String pingan = "http://u.pingan.com/upingan/insure/insureOfferCustomer.html?mediasource=SC03-Direct-00002";
    private String taipingyang = "http://m.ecpic.com.cn/mobilecar/sales/businessCollect/quickQuote?sourceType=T&otherSource=&channel=01";
    private String renmin = "http://www.epicc.com.cn/wap/views/carProposal/carIndex.jsp";
    private String pinganclaim = "http://u.pingan.com/upingan/upingan/helperAmendsProcess.html";
    private String taipingyangclaim = "http://service1.cpic.com.cn/xlj/pages/lipei/danzhang_lipei.html";
    private String renminclaim = "http://www.epicc.com.cn/wap/views/policyClaim/claimPolicy.jsp";
    private String carGuide = "http://jingyan.baidu.com/article/9f63fb9182b2c6c8400f0ec0.html?st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E6%B1%BD%E8%BD%A6%E4%BF%9D%E5%85%BB";
    private String carSelfHelp = "http://jingyan.baidu.com/article/93f9803f0e9998e0e46f55ca.html?tj=exp_relate_4&st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E5%BA%94%E6%80%A5%E8%87%AA%E5%8A%A9";
    private String carFuel = "http://jingyan.baidu.com/article/c45ad29c3a2629051753e22c.html?st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E7%9C%81%E6%B2%B9%E5%AE%9D%E5%85%B8";
    private String carAccident = "http://jingyan.baidu.com/article/e4511cf35a07fb2b845eaf9d.html?st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E4%BA%A4%E9%80%9A%E4%BA%8B%E6%95%85";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar helper is applied only on KitKat (API 19) and later; older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        index = getIntent().getIntExtra("index",0);
        title = getIntent().getStringExtra("title");
        super.init(true,title,"");
        init();
    }

    /**
     * Keeps navigation inside this WebView and ends the progress bar that init starts.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A tel: URI cannot be shown as a page, so it is handed to whichever activity handles
            // ACTION_VIEW for it, normally the dialer.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            // Returning true tells the WebView this URL was dealt with here; the explicit loadUrl
            // above is what loads ordinary links in place.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, including later pages reached through links, so the
            // bar is also dismissed after in-page navigation.
            disMissProgressBar();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Dismissing on error as well stops a failed load from leaving the bar on screen.
            disMissProgressBar();

        }
    }

    @SuppressLint("SdCardPath")
    public void init(){
        // The array is indexed directly by the extra, e.g. index 4 loads taipingyangclaim.
        String[] insuranceUrl={pingan,taipingyang,renmin,pinganclaim,taipingyangclaim,renminclaim,carGuide,carSelfHelp,carFuel,carAccident};
        WebSettings webSettings = insuranceWeb.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Wide viewport plus overview mode fit a desktop-width page to the screen width, and
        // built-in zoom lets the user pinch in afterwards.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        // JavaScript, geolocation, DOM storage and the database API are enabled so the external
        // pages can run their scripts and keep state as in a mobile browser.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        // enable Web Storage: localStorage, sessionStorage
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        insuranceWeb.flingScroll(2000,1100);
        insuranceWeb.requestFocus();
        insuranceWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The load is asynchronous, so setting the client on the next line still happens before
        // any of its callbacks fire for this page.
        insuranceWeb.loadUrl(insuranceUrl[index]);
        insuranceWeb.setWebViewClient(new MyWebViewClient());
        // Stays visible until onPageFinished or onReceivedError in MyWebViewClient dismisses it.
        showProgressBar();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.d.activity_car_record_lv, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through pages opened inside the WebView; only with no history left does
        // it finish the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && insuranceWeb.canGoBack()) {
            insuranceWeb.goBack();   // goBack()表示返回WebView的上一页面
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // All other keys are reported as not handled here.
        return false;
    }

}
