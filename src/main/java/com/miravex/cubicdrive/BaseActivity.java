package com.miravex.cubicdrive;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: a support FragmentActivity, so that screens can reach
 * getSupportFragmentManager().
 */
public class BaseActivity extends FragmentActivity {
}
