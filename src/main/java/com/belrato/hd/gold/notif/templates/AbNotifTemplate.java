/*
 * Dresses an A/B win in the A/B layouts, with both avatars cropped and only the join button
 * showing. Unlike the other wins, it never hands params[7] to setShow.
 */
package com.belrato.hd.gold.notif.templates;

import android.content.Context;

import com.belrato.hd.gold.R;

/**
 * An A/B win: the A/B layouts, which show no cards (the chips won reach the game in the JSON).
 */
public class AbNotifTemplate extends WinNotifTemplate {

    public AbNotifTemplate(Context context) {
        super(context);
    }

    @Override
    public void initialiseContentView() {
        createViews(R.layout.abwinnotifshort, R.layout.abwinnotifexpanded, true);
        showJoinButtonOnly();
    }
}
