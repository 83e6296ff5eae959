/*
 * Dresses the user's own win in the you-win layouts with an uncropped small avatar. The cards are
 * added through GCMIntentService.setShow when params[7] is set.
 */
package com.belrato.hd.gold.notif.templates;

import android.content.Context;

import com.belrato.hd.gold.GCMIntentService;
import com.belrato.hd.gold.R;

/**
 * The user's own win at the table left in the background: the you-win layouts with the cards.
 */
public class YouWinTemplate extends WinNotifTemplate {

    public YouWinTemplate(Context context) {
        super(context);
    }

    @Override
    public void initialiseContentView() {
        // There is no showJoinButtonOnly here, so the expanded layout keeps the button visibility
        // its XML gives it.
        createViews(R.layout.youwinnotif, R.layout.youwinnotifexpanded, false);
        if (!params[7].equals("")) {
            GCMIntentService.setShow(contentView, contentViewExpanded, params[7], false);
        }
    }
}
