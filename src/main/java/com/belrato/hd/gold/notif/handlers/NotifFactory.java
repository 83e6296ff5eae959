/*
 * Chooses the NotifInterface handler for an incoming push, using the type and params read from the
 * NotificationDataParser singleton. getNotificationType tests its conditions in a fixed order and
 * returns the first match, falling back to NativeNotif. The order matters because several branches
 * accept the same type value, and the private helpers only serve that chain.
 */
package com.belrato.hd.gold.notif.handlers;

import android.content.Context;

import com.belrato.hd.gold.InviteNotification;
import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.gold;

public class NotifFactory {
    private static String clazz = NotifFactory.class.getSimpleName();

    public static NotifInterface getNotificationType(Context context) {
        NotificationDataParser notificationDataParser = NotificationDataParser.getInstance();
        int notifType =notificationDataParser.getType();
        Logger.logI(clazz, String.format("notifType = %s", notifType));
        // Exact type matches come first. PUSH_NOTIF_INVITE and PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE
        // are caught here, so the later isSimpleNotif test never sees them even though it lists
        // them.
        if (notifType == gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) {
            return new SelfTurnNotif(context);
        } else if(notifType == gold.PUSH_NOTIF_GAMEPLAYSELF_WIN) {
            return new YouWinNotif(context);
        } else if (notifType == gold.PUSH_NOTIF_INVITE) {
            return new InviteNotification(context);
        }
        else if (notifType == gold.PUSH_NOTIF_GAMEPLAY_WIN) {
            return new BroadcastNotif(context);
        }
        else if (notifType == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
            return new WinNotif(context);
        }

        else if (isInviteNotif(notificationDataParser.getParam3List())) {
            return new InviteNotification(context);
        }
        else if(notificationDataParser.IsABWinNotification() && notifType==gold.PUSH_NOTIF_WIN){
            return new AbWinNotif(context);
        }
        else if(notificationDataParser.IsPokerWinNotification() && notifType==gold.PUSH_NOTIF_WIN){
            return new PokerWinNotif(context);
        }
        else if (isSimpleNotif(notifType)) {
            return new SimpleNotif(context);
        }
        else if (notifType==gold.PUSH_NOTIF_WIN){
            return new WinNotif(context);
        }

        Logger.logI(clazz, String.format("no match found for type (%s) : using NativeNotif", notifType));
        return new NativeNotif(context);
    }


    /**
     * Only the first entry is inspected; an empty array gives false rather than an index error.
     */
    private  static boolean isInviteNotif(String []params3List){
        boolean isInviteNotif = false;
        if(params3List.length > 0 && params3List[0].equalsIgnoreCase("invite"))
            isInviteNotif = true;
        Logger.logD(clazz, String.format("isInviteNotif : %s", isInviteNotif));
        return isInviteNotif;
    }


    /**
     * The range is inclusive at both ends, from PUSH_NOTIF_GAMEPLAY_TURN to
     * PUSH_NOTIF_GAMEPLAYSELF_PACK.
     */
    private  static boolean isBroadcastNotif(int notifType){
        boolean isBroadcast = false;

        if(notifType >= gold.PUSH_NOTIF_GAMEPLAY_TURN && notifType <= gold.PUSH_NOTIF_GAMEPLAYSELF_PACK )
            isBroadcast = true;
        Logger.logD(clazz, String.format("isBroadcastNotif : %s", isBroadcast));
        return isBroadcast;
    }



    private  static boolean isSimpleNotif(int notifType){
        boolean isSimpleNotif = false;
        // Broadcast-range types count as simple unless they fall in the inclusive span from
        // PUSH_NOTIF_GAMEPLAYSELF_TURN to PUSH_NOTIF_GAMEPLAYSELF_WIN. Three extra types are added
        // explicitly.
        if((isBroadcastNotif(notifType) && (notifType < gold.PUSH_NOTIF_GAMEPLAYSELF_TURN || notifType > gold.PUSH_NOTIF_GAMEPLAYSELF_WIN))
                || notifType == gold.PUSH_NOTIF_INVITE
                || notifType == gold.PUSH_NOTIF_GLOBAL
                || notifType == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE )
            isSimpleNotif = true;
        Logger.logD(clazz, String.format("isSimpleNotif : %s", isSimpleNotif));
        return isSimpleNotif;
    }

}
