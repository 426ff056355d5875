/*
 * Supplies subclasses a shared log tag, fixed to this base class's simple name.
 */
package com.ixravel.humminggo.activity.signin;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public static final String TAG = BaseActivity.class.getSimpleName();

}
