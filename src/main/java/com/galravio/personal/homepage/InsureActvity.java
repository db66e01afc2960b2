/*
 * Presents the car insurance menu: six tappable rows, each opening InsuranceActvity on a
 * particular web page. xUtils injects the layout and views and routes clicks on all six rows to
 * touchInsurance, which puts a toolbar title and an index on the Intent. The index values 0 to 5
 * are positions in the URL array that InsuranceActvity builds, so both classes must keep the same
 * order.
 */
package com.galravio.personal.homepage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_insure)
public class InsureActvity extends BaseActivity {

    /**
     * One click handler serves all six rows; the id of the tapped view decides which extras the
     * Intent carries.
     */
    @Event({com.galravio.vm_xbtvps.R.id.activity_insuer_linear_pingan,com.galravio.vm_xbtvps.R.id.activity_insuer_linear_taipingyang
    ,com.galravio.vm_xbtvps.R.id.activity_insuer_linear_renmin,com.galravio.vm_xbtvps.R.id.activity_insuer_linear_pingan_claim
    ,com.galravio.vm_xbtvps.R.id.activity_insuer_linear_taipingyang_claim,com.galravio.vm_xbtvps.R.id.activity_insuer_linear_renmin_claim})
    private void touchInsurance(View view){
        Intent intent = new Intent(this, InsuranceActvity.class);
        // Each case pairs a title with the array position of its page, e.g. the pingan_claim row
        // sends index 3, which loads pinganclaim in InsuranceActvity.
        switch (view.getId()){
               case com.galravio.vm_xbtvps.R.id.activity_insuer_linear_pingan:
                   intent.putExtra("title","平安车险");
                   intent.putExtra("index",0);
                   break;
               case com.galravio.vm_xbtvps.R.id.activity_insuer_linear_taipingyang:
                   intent.putExtra("title","太平洋车险");
                   intent.putExtra("index",1);
                   break;
               case com.galravio.vm_xbtvps.R.id.activity_insuer_linear_renmin:
                   intent.putExtra("title","中国人民车险");
                   intent.putExtra("index",2);
                   break;
               case com.galravio.vm_xbtvps.R.id.activity_insuer_linear_pingan_claim:
                   intent.putExtra("title","平安理赔");
                   intent.putExtra("index",3);
                   break;
               case com.galravio.vm_xbtvps.R.id.activity_insuer_linear_taipingyang_claim:
                   intent.putExtra("title","太平洋理赔");
                   intent.putExtra("index",4);
                   break;
               case com.galravio.vm_xbtvps.R.id.activity_insuer_linear_renmin_claim:
                   intent.putExtra("title","中国人保理赔");
                   intent.putExtra("index",5);
                   break;
           }
        // Only the six ids listed in the annotation reach this method, and each has a case, so
        // both extras are always set before launch.
        startActivity(intent);
        showForwardAnim();
    }
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insuer_linear_pingan)
    LinearLayout pingan;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insuer_linear_taipingyang)
    LinearLayout taipingyang;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insuer_linear_renmin)
    LinearLayout renmin;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insuer_linear_pingan_claim)
    LinearLayout pingan_claim;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insuer_linear_taipingyang_claim)
    LinearLayout taipingyang_claim;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insuer_linear_renmin_claim)
    LinearLayout renmin_claim;
    /**
     * Root layout given to the status bar helper on KitKat and later.
     */
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_insrue_linear)
    LinearLayout linear;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        // Fixed toolbar title, whereas InsuranceActvity takes its title from the Intent.
        super.init(true,"汽车保险","");
    }
}
