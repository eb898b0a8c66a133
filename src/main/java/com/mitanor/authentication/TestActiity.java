/*
 * Displays the same kt_keyword_topicsearch_enable layout as MainActivity when created.
 */
package com.mitanor.authentication;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ktplay.sdk.R;

public class TestActiity extends Activity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The bundle may be null on a fresh start; it only goes to the superclass.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kt_keyword_topicsearch_enable);
    }
}
