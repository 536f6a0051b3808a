package com.galvonex.tl334.cloudbox;

import android.support.v7.app.AppCompatActivity;

/**
 * AppCompat base of the screens built on BaseCommonActivity.
 */
public class BaseActivity extends AppCompatActivity
{
}
