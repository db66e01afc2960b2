/*
 * Opens a screen with the insurance layout and titles it from the 'title' extra of the launching
 * intent; with no such extra the title passed to init is null. The status bar adjustment runs only
 * from KitKat on.
 */
package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_insurance)
public class CarNourActivity extends BaseActivity {

	// 标题变量
	private String title;
	
	 @ViewInject(R.id.activity_insurance_linear)
	    LinearLayout linear;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		      ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		    }
		// 获取标题
		title = getIntent().getStringExtra("title");
		super.init(true, title, "");

	}

}
