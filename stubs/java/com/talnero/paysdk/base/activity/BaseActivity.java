// Stand-in for the pay SDK's base activity: shows the layout the subclass names.
package com.talnero.paysdk.base.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {
    protected abstract int getLayoutResId();

    public abstract boolean isTransparent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTransparent()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
    }
}
