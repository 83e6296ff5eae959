// Stand-in for the pay SDK's base activity: shows the layout the subclass names.
package com.talnero.paysdk.base.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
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
