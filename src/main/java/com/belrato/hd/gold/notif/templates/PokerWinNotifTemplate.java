/*
 * Dresses a poker win in the poker layouts, with both avatars cropped and only the join button
 * showing. It then hands params[7] to GCMIntentService.setShow with true, the only template here
 * to pass true.
 */
package com.belrato.hd.gold.notif.templates;

import android.content.Context;

import com.belrato.hd.gold.GCMIntentService;
import com.belrato.hd.gold.R;

/**
 * A poker win: the poker layouts with the five cards sorted, and the poker sound.
 */
public class PokerWinNotifTemplate extends WinNotifTemplate {

    public PokerWinNotifTemplate(Context context) {
        super(context);
    }

    @Override
    public void initialiseContentView() {
        createViews(R.layout.pokerwinnotif, R.layout.pokerwinnotifexpanded, true);
        showJoinButtonOnly();
        if (!params[7].equals("")) {
            GCMIntentService.setShow(contentView, contentViewExpanded, params[7], true);
        }
    }
}
