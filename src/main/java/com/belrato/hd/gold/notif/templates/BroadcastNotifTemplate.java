/*
 * Dresses another player's win in the broadcast layout. It expands to the win layout, where the
 * second join button shows instead of the first. The cards are added through
 * GCMIntentService.setShow when params[7] is set.
 */
package com.belrato.hd.gold.notif.templates;

import android.content.Context;
import android.view.View;

import com.belrato.hd.gold.GCMIntentService;
import com.belrato.hd.gold.R;

/**
 * Another player's win at the table the user left in the background: the broadcast layout with
 * the cards, expanding to the win layout with its second join button.
 */
public class BroadcastNotifTemplate extends WinNotifTemplate {

    public BroadcastNotifTemplate(Context context) {
        super(context);
    }

    @Override
    public void initialiseContentView() {
        createViews(R.layout.broadcastnotif, R.layout.winnotifexpanded, false);
        // This is the reverse of showJoinButtonOnly: the first join button is hidden and the
        // second is shown.
        contentViewExpanded.setViewVisibility(R.id.JoinButton, View.INVISIBLE);
        contentViewExpanded.setViewVisibility(R.id.JoinButton2, View.VISIBLE);
        // params[7] must be non-null here. When it is empty, setShow is skipped.
        if (!params[7].equals("")) {
            GCMIntentService.setShow(contentView, contentViewExpanded, params[7], false);
        }
    }
}
