/*
 * Builds the Android notification for a self-turn push. It inflates a collapsed and an expanded
 * RemoteViews layout, optionally draws three playing cards from a comma-separated code string in
 * params[7], and wires buttons, picture and text from the inherited notificationDataParser.
 * buildFinalNotification is the entry point: it calls initialiseContentView first, and every later
 * step writes into the two RemoteViews created there. On the card path, setNotificationCardView
 * parses the codes and calls setCardOnNotification once per card and layout, which decodes rank
 * and suit and hands blind cards to hideDefaultCardView. The inherited notification object is
 * filled in place and returned.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

public class SelfTurnNotifTemplate extends NotifTemplate {
    private static String clazz = SelfTurnNotifTemplate.class.getSimpleName();

    public SelfTurnNotifTemplate(Context context) {
        super(context);
    }

    @Override
    public Notification buildFinalNotification() {
        // Must run first, because it replaces contentView and contentViewExpanded with fresh
        // RemoteViews. Any action recorded on the old objects before this call would be lost.
        initialiseContentView();
        // The notification stores references to the same RemoteViews objects, so click and text
        // actions added further down still reach the shown layout.
        notification.contentView = contentView;
        // bigContentView exists from API 16. On older devices only the collapsed layout is
        // attached, although the expanded one is still filled below.
        if(Build.VERSION.SDK_INT >= 16) {
            notification.bigContentView = contentViewExpanded;
        }
        // Type-specific wiring of the expanded layout: a gameplay win uses the second join button
        // and a join-specific-table push uses the first. Other types skip this block and get only
        // the common wiring below.
        if(notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN)
        {
            contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2,notificationDataParser.getPendingIntent());
            // largeButtonKeyExists and smallButtonKeyExists are read through the
            // NotificationDataParser class, so they are static state rather than fields of this
            // parser instance.
            if(NotificationDataParser.largeButtonKeyExists){
                contentViewExpanded.setTextViewText(R.id.JoinButton2,notificationDataParser.getLargeButtonValue());
            }
        }
        else if(notificationDataParser.getType() == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE)
        {
            contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,notificationDataParser.getPendingIntent());
            if(NotificationDataParser.smallButtonKeyExists){
                contentViewExpanded.setTextViewText(R.id.JoinButton,notificationDataParser.getSmallButtonValue());
            }
        }
        // Both ignore buttons take the switch intent, while the join buttons and the picture take
        // the main pending intent.
        contentView.setOnClickPendingIntent(R.id.ignoreButton,notificationDataParser.getPendingSwitchIntent());
        if(contentViewExpanded != null)
        {
            contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton,notificationDataParser.getPendingSwitchIntent());
        }
        contentView.setOnClickPendingIntent(R.id.joinButton,notificationDataParser.getPendingIntent());
        contentView.setOnClickPendingIntent(R.id.imageView1,notificationDataParser.getPendingIntent());
        // The body text is parsed as HTML, so markup in the payload is rendered as styled text.
        contentView.setTextViewText(R.id.textView1, Html.fromHtml(notificationDataParser.getText()));
        if(NotificationDataParser.smallButtonKeyExists){
            contentView.setTextViewText(R.id.joinButton,notificationDataParser.getSmallButtonValue());
        }
        // Expanded JoinButton is wired again for every type. For a join-specific-table push its
        // text, already set to the small button value above, is replaced by the large button value
        // when largeButtonKeyExists is true, because this step runs later.
        contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,notificationDataParser.getPendingIntent());
        contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(notificationDataParser.getText()));
        if( NotificationDataParser.largeButtonKeyExists){
            contentViewExpanded.setTextViewText(R.id.JoinButton,notificationDataParser.getLargeButtonValue());
        }
        // Auto-cancel removes the notification when tapped. Default lights and vibration are OR-ed
        // into the existing bits, so defaults set earlier stay set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |=Notification.DEFAULT_VIBRATE;
        // Builds an android.resource URI from the package name and the numeric id of a raw sound:
        // poker_notif_sound for a poker win, drums otherwise.
        String playSound="android.resource://"+context.getPackageName()+"/"+(notificationDataParser.IsPokerWinNotification()?R.raw.poker_notif_sound:R.raw.drums);
        notification.sound= Uri.parse(playSound);
        return notification;
    }
    private void initialiseContentView(){

        // Both layouts are rebuilt on every call, so a second build starts from the layout
        // defaults instead of the previous card state.
        contentView = new RemoteViews(context.getPackageName(),R.layout.selfturnnotif);
        contentViewExpanded = new RemoteViews(context.getPackageName(),R.layout.selfturnnotifexpanded);

        // params[7] carries the comma-separated card codes, and an empty string leaves the cards
        // as the layouts define them. params must be non-null and hold at least eight entries,
        // with params[7] non-null, or this line throws.
        if(!params[7].equals("")){
            setNotificationCardView(contentView,contentViewExpanded,params[7]);
        }

        // Both layouts get the parser's bitmap passed through getCroppedBitmap with 160.
        contentView.setImageViewBitmap(R.id.imageView1,notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(), 160));
        contentViewExpanded.setImageViewBitmap(R.id.ImageView8,notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(), 160));
    }
    private void setNotificationCardView(RemoteViews remoteViews,RemoteViews expandedRemoteViews, String cardList)
    {
        // All three card backs start hidden in both layouts, and only a blind card (code -2) shows
        // its back again through hideDefaultCardView. If the list fails the check below, the backs
        // stay hidden and the card faces keep their layout defaults.
        remoteViews.setViewVisibility(R.id.cardback1, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.cardback2,View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.cardback3,View.INVISIBLE);
        expandedRemoteViews.setViewVisibility(R.id.cardback1, View.INVISIBLE);
        expandedRemoteViews.setViewVisibility(R.id.cardback2,View.INVISIBLE);
        expandedRemoteViews.setViewVisibility(R.id.cardback3,View.INVISIBLE);
        // Cards are drawn only when the string has at least three comma-separated entries and
        // all three pass Utils.isParsable.
        if (cardList.split(",").length >= 3 && (Utils.isParsable(cardList.split(",")[0]) && Utils.isParsable(cardList.split(",")[1]))
                && Utils.isParsable(cardList.split(",")[2])) {

            // Each collapsed card gets its own set of view ids, including a small suit id that is
            // used on devices below API 16.
            setCardOnNotification(remoteViews,Integer.parseInt(cardList.split(",")[0]), R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1,R.id.imageView2,R.id.cardback1,R.id.suit1small);
            setCardOnNotification(remoteViews,Integer.parseInt(cardList.split(",")[1]), R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2,R.id.imageView3,R.id.cardback2,R.id.suit2small);
            setCardOnNotification(remoteViews,Integer.parseInt(cardList.split(",")[2]), R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3,R.id.imageView4,R.id.cardback3,R.id.suit3small);

            // The expanded layout is attached only from API 16, so it is filled only there.
            if(Build.VERSION.SDK_INT >= 16) {

                // The expanded layout passes -1 as suitsmall, and every place reached on API 16
                // and above checks suitsmall > 0 before touching it. The lowercase imageView and
                // cardback ids are shared with the collapsed layout.
                setCardOnNotification(expandedRemoteViews,Integer.parseInt(cardList.split(",")[0]), R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1,R.id.imageView2,R.id.cardback1,-1);
                setCardOnNotification(expandedRemoteViews,Integer.parseInt(cardList.split(",")[1]), R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2,R.id.imageView3,R.id.cardback2,-1);
                setCardOnNotification(expandedRemoteViews,Integer.parseInt(cardList.split(",")[2]), R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3,R.id.imageView4,R.id.cardback3,-1);

            }
        }
    }

    // cardInfo encodes rank and suit (cardInfo / 13); -1 is a joker, -2 a blind card
    private void setCardOnNotification(RemoteViews remoteViews, int cardInfo, int card, int cardten, int suit, int suitmini,int imageview,int cardback,int suitsmall) {
        int value;
        int suitIndex = -1;

        // Example: code 0 gives value 1 (ace) in suit 0, and code 9 gives 10. Code 12 gives 13 %
        // 13 = 0, remapped to 13 (king), in suit 0. Code 23 gives 24 % 13 = 11 (jack) in suit 1. A
        // negative code keeps its own value, and suitIndex stays -1.
        if (cardInfo >= 0) {
            value = (cardInfo + 1) % 13;
            if (value == 0) {
                // A remainder of 0 marks the 13th rank of a suit, so value is always 1..13 for any
                // non-negative code.
                value = 13;
            }
            // Codes 0..51 give suits 0..3. A code of 52 or more gives suitIndex 4 or more, which
            // the suit switches below treat as spades.
            suitIndex = cardInfo / 13;

        } else {
            value = cardInfo;
        }


        // Value 0 cannot come from a non-negative code, so this branch in practice handles ranks
        // 1..10.
        if (value <= 10 && value >= 0) {
            if (value > 1) {
                // Ten is split across two text views, "1" in card and "0" in cardten. This is the
                // only case that makes cardten visible; every other path hides it.
                if (value == 10) {
                    remoteViews.setTextViewText(card, "1");

                    remoteViews.setTextViewText(cardten, "0");
                    remoteViews.setViewVisibility(cardten, View.VISIBLE);

                } else {
                    remoteViews.setViewVisibility(cardten, View.INVISIBLE);
                    remoteViews.setTextViewText(card, "" + value);
                }
            } else {
                remoteViews.setViewVisibility(cardten, View.INVISIBLE);
                remoteViews.setTextViewText(card, "A");
            }

        } else {


                // Negative codes and the face cards J, Q and K land here.
                remoteViews.setViewVisibility(cardten, View.INVISIBLE);

            switch (value) {
                case -2:
                {
                    // A blind card hides its face views and shows its back.
                    hideDefaultCardView(remoteViews, cardInfo, card, suit, suitmini,imageview,cardback,suitsmall);
                }
                break;
                case -1:
                    remoteViews.setTextViewText(card, "");
                    // A joker gets no rank text and the joker image in imageview; its suit views
                    // are hidden further down.
                    remoteViews.setImageViewResource(imageview, R.drawable.card_back_joker_60);
                    break;

                case 11:

                        remoteViews.setTextViewText(card, "J");
                        // Face cards reuse the large suit view for the portrait drawable, and the
                        // suit symbol goes only to suitmini below.
                        remoteViews.setImageViewResource(suit, R.drawable.jack);

                    break;
                case 12:

                        remoteViews.setTextViewText(card, "Q");
                        remoteViews.setImageViewResource(suit, R.drawable.queen);

                    break;
                case 13:

                        remoteViews.setTextViewText(card, "K");
                        remoteViews.setImageViewResource(suit, R.drawable.king);

                    break;
                // Any other negative code leaves text and images unchanged, apart from cardten
                // being hidden.
                default:
                    break;
            }

        }


        // Negative codes also pass this test, but suitIndex stays -1 for them, so the suit views are
        // hidden below.
        if (value <= 10) {

            // On API 16 and above, the large suit view is padded by 15 px on each side and shown,
            // and the small one is hidden when an id is given. Below API 16 the small suit view is
            // used instead. That branch is reached only from collapsed-layout calls, which always
            // pass a real suitsmall id.
            if(Build.VERSION.SDK_INT >= 16) {
                remoteViews.setViewPadding(suit, 15, 15, 15, 15);
                remoteViews.setViewVisibility(suit, View.VISIBLE);
                if(suitsmall>0) remoteViews.setViewVisibility(suitsmall, View.INVISIBLE);
            }
            else {
                remoteViews.setViewVisibility(suitsmall, View.VISIBLE);
                remoteViews.setViewVisibility(suit, View.INVISIBLE);
            }

            if(suitIndex == - 1) {
                remoteViews.setViewVisibility(suitmini, View.INVISIBLE);
                remoteViews.setViewVisibility(suit, View.INVISIBLE);
            } else {
            // Spades and clubs colour the rank black, while hearts and diamonds use #A03C3C. Both
            // suit views get the same suit drawable, and cardten is coloured too so that a ten
            // matches its suit.
            switch (suitIndex) {
                case 0: //SPADE
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setTextColor(cardten, Color.BLACK);
                    remoteViews.setImageViewResource(suit, R.drawable.spades);
                    remoteViews.setImageViewResource(suitmini, R.drawable.spades);
                    break;
                case 1: //HEART
                    remoteViews.setTextColor(card, Color.parseColor("#A03C3C"));
                    remoteViews.setTextColor(cardten, Color.parseColor("#A03C3C"));
                    remoteViews.setImageViewResource(suit, R.drawable.heart);
                    remoteViews.setImageViewResource(suitmini, R.drawable.heart);
                    break;
                case 2: //CLUB
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setTextColor(cardten, Color.BLACK);
                    remoteViews.setImageViewResource(suit, R.drawable.club);
                    remoteViews.setImageViewResource(suitmini, R.drawable.club);
                    break;
                case 3: //DIAMOND
                    remoteViews.setTextColor(card, Color.parseColor("#A03C3C"));
                    remoteViews.setTextColor(cardten, Color.parseColor("#A03C3C"));
                    remoteViews.setImageViewResource(suit, R.drawable.diamond);
                    remoteViews.setImageViewResource(suitmini, R.drawable.diamond);
                    break;
                // Suit index 4 or above, from a code of 52 or more, falls back to black spades.
                default:
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setTextColor(cardten, Color.BLACK);
                    remoteViews.setImageViewResource(suit, R.drawable.spades);
                    remoteViews.setImageViewResource(suitmini, R.drawable.spades);
                    break;
            }
            }
        } else {
            // For face cards the suit view already holds the portrait, so only the rank colour and
            // the mini suit icon are set. cardten stays hidden and is not coloured.
            if(suitsmall>0) remoteViews.setViewVisibility(suitsmall, View.INVISIBLE);

            switch (suitIndex) {
                case 0: //SPADE
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setImageViewResource(suitmini, R.drawable.spades);
                    break;
                case 1: //HEART
                    remoteViews.setTextColor(card, Color.parseColor("#A03C3C"));
                    remoteViews.setImageViewResource(suitmini, R.drawable.heart);
                    break;
                case 2: //CLUB
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setImageViewResource(suitmini, R.drawable.club);
                    break;
                case 3: //DIAMOND
                    remoteViews.setTextColor(card, Color.parseColor("#A03C3C"));
                    remoteViews.setImageViewResource(suitmini, R.drawable.diamond);
                    break;
                default:
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setImageViewResource(suitmini, R.drawable.spades);
                    break;
            }
        }

    }

    /**
     * Turns a card slot face down: every face view is hidden and cardback is shown. suitsmall is
     * skipped when it is -1, the value passed for the expanded layout.
     */
    private void hideDefaultCardView(RemoteViews remoteViews,int cardinfo, int card, int suit, int suitmini,int imageview,int cardback,int suitsmall) {

        remoteViews.setViewVisibility(cardinfo, View.INVISIBLE);
        remoteViews.setViewVisibility(card, View.INVISIBLE);
        remoteViews.setViewVisibility(suit, View.INVISIBLE);
        remoteViews.setViewVisibility(suitmini,View.INVISIBLE);
        remoteViews.setViewVisibility(imageview, View.INVISIBLE);
        remoteViews.setViewVisibility(cardback, View.VISIBLE);
        if(suitsmall>0) remoteViews.setViewVisibility(suitsmall, View.INVISIBLE);
    }

}
