// Stand-in for the vendored pay SDK's spinner sweep interpolator: eases in and out.
package com.talnero.paysdk.base.widget.circularprogress;

import android.view.animation.AccelerateDecelerateInterpolator;

public class SweepInterpolator extends AccelerateDecelerateInterpolator {
}
