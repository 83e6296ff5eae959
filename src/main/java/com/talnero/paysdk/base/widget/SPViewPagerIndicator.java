/*
 * Draws a horizontal row of page dots as ImageViews. Styled attributes may replace the normal and
 * selected drawables, the dot diameter and the spacing. setPageCount creates one dot per page and
 * selects the first, and setCurrentIndex marks a single dot as selected. setPageCount must be
 * called before setCurrentIndex, because the dot array is null until then.
 */
package com.talnero.paysdk.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnero.paysdk.R;
import com.talnero.paysdk.utils.NavigationBarUtils;

public class SPViewPagerIndicator extends LinearLayout {
    /**
     * Defaults to 1, but indicators stays null until setPageCount.
     */
    protected int count = 1;

    private int normalResId = R.drawable.sp_common_view_pager_indicator_normal;
    private int selectedResId = R.drawable.sp_common_view_pager_indicator_selected;
    /**
     * A 4dp dot plus a 3dp margin on each side leaves 6dp between neighbouring dots.
     */
    protected int circleWidth = NavigationBarUtils.dip2px(4);
    protected int circleSpace = NavigationBarUtils.dip2px(3);
    protected ImageView[] indicators;

    public SPViewPagerIndicator(Context context,
                                AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public SPViewPagerIndicator(Context context) {
        // All constructors chain to the three-argument one, so attributes are always read.
        this(context, null);
    }

    public SPViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Each value keeps its field default when the attribute is absent.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.SPViewPageIndicatorAttr, defStyle, 0);
        if (ta != null) {
            normalResId = ta.getResourceId(R.styleable.SPViewPageIndicatorAttr_vpi_normal, normalResId);
            selectedResId = ta.getResourceId(R.styleable.SPViewPageIndicatorAttr_vpi_select, selectedResId);
            // getDimension returns pixels as a float, and the cast truncates.
            circleWidth = (int)ta.getDimension(R.styleable.SPViewPageIndicatorAttr_vpi_circleWidth, circleWidth);
            circleSpace = (int) ta.getDimension(R.styleable.SPViewPageIndicatorAttr_vpi_circleSpace, circleSpace);
            ta.recycle();
        }
    }

    /**
     * Every dot is reset to normal before the selected one is set. index must be in 0..count-1, or
     * the array access throws.
     */
    public void setCurrentIndex(int index){
        for (int i = 0; i < count; i++){
            indicators[i].setImageResource(normalResId);
        }
        indicators[index].setImageResource(selectedResId);
    }

    /**
     * Each call appends new dots to the layout. For example, count 3 adds three 4dp dots with 3dp
     * margins, taking 30dp of width.
     */
    public void setPageCount(int count){
        this.count = count;
        indicators = new ImageView[count];
        for (int i = 0; i < count; i++){
            indicators[i] = new ImageView(getContext());
            // Square, circleWidth on each side.
            LayoutParams params = new LayoutParams(circleWidth,circleWidth);
            params.setMargins(circleSpace,0,circleSpace,0);
            indicators[i].setLayoutParams(params);
            addView(indicators[i]);
        }
        // The first page starts selected.
        setCurrentIndex(0);
    }



}
