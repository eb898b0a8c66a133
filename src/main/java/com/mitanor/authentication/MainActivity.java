/*
 * Shows one screen: when created, the activity inflates the kt_keyword_topicsearch_enable layout
 * from the com.ktplay.sdk resource class.
 */
package com.mitanor.authentication;

import android.app.Activity;
import android.os.Bundle;

import com.ktplay.sdk.R;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.kt_keyword_topicsearch_enable);
    }

}
