package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for the JPush SDK's InstrumentedActivity (the push SDK is not served by any registry).
 * The SDK's version only adds usage statistics; this one is a plain Activity.
 */
public class InstrumentedActivity extends Activity {
}
