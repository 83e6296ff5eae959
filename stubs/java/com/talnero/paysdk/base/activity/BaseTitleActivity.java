// Stand-in for the pay SDK's title activity: the page layout with its title bar (back, title,
// right text/button, close), the page container, navigation bar and error view.
package com.talnero.paysdk.base.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talnero.paysdk.R;

public abstract class BaseTitleActivity extends BaseActivity {
    protected View containerView;

    protected abstract int getLayoutId();

    protected abstract int getTitleBarStyle();

    protected abstract int getStatusBarColor();

    @Override
    protected int getLayoutResId() {
        return getLayoutId();
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(getStatusBarColor(), getTheme()));
    }

    protected void setTitleBarVisible(boolean visible) {
        findViewById(R.id.title_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setNavigationVisible(boolean visible) {
        getWindow().getDecorView().setSystemUiVisibility(visible ? 0
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void setTitleText(String title) {
        ((TextView) findViewById(R.id.title_text)).setText(title);
    }

    protected void setRightText(int resId) {
        setRightText(getString(resId));
    }

    protected void setRightText(String text) {
        showText(R.id.right_textview, text);
    }

    protected void setRightButtonText(String text) {
        showText(R.id.right_button, text);
    }

    protected void setRightButtonIcon(int resId) {
        View button = findViewById(R.id.right_button);
        button.setBackgroundResource(resId);
        button.setVisibility(View.VISIBLE);
    }

    private void showText(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setOnBackClickListener(View.OnClickListener listener) {
        findViewById(R.id.return_view).setOnClickListener(listener);
        findViewById(R.id.left_textview).setOnClickListener(listener);
    }

    protected void setOnRightClickListener(View.OnClickListener listener) {
        findViewById(R.id.right_textview).setOnClickListener(listener);
        findViewById(R.id.right_button).setOnClickListener(listener);
    }

    protected void setCloseVisible(boolean visible) {
        findViewById(R.id.close_view).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setOnCloseClickListener(View.OnClickListener listener) {
        findViewById(R.id.close_view).setOnClickListener(listener);
    }

    protected void showErrorView() {
        if (containerView != null) containerView.setVisibility(View.GONE);
        findViewById(R.id.error_view).setVisibility(View.VISIBLE);
    }
}
