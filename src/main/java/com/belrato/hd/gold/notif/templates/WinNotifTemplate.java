/*
 * Builds the Android notification for a win push using two layouts, a collapsed and an expanded
 * RemoteViews. initialiseContentView inflates both, draws cards from params[7] through setShow,
 * setCardData and setBlind, and fixes which expanded buttons are visible. buildFinalNotification
 * then attaches the layouts and wires the buttons and the HTML title from the inherited
 * notificationDataParser. Last, it sets flags, lights, vibration and sound on the inherited
 * notification and returns it. The card and layout helpers here are public, and the title, not the
 * body text, fills the text views.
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

public class WinNotifTemplate extends NotifTemplate {
    private static String clazz = WinNotifTemplate.class.getSimpleName();
    public WinNotifTemplate(Context context) {
        super(context);
    }

    @Override
    public Notification buildFinalNotification() {
        // Creates the RemoteViews that every later step writes to. The type-specific wiring just
        // below depends on contentViewExpanded being non-null, which this call ensures.
        initialiseContentView();
        // Only the gameplay-win and join-specific-table types get extra expanded wiring. For a
        // join-specific-table push, the small button text set here is overwritten later by the
        // large button value when that flag is set.
        if(notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN)
        {
            contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2,notificationDataParser.getPendingIntent());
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
        // Attaching after the type wiring still works, because the notification stores the
        // RemoteViews references and actions added afterwards land in the same objects.
        notification.contentView = contentView;
        // The expanded layout is attached only from API 16, where bigContentView is available.
        if(Build.VERSION.SDK_INT >= 16) {
            notification.bigContentView = contentViewExpanded;
        }
        // The ignore buttons get the switch intent. In the expanded layout, IgnoreButton was
        // hidden by initialiseContentView, so only its click target is set.
        contentView.setOnClickPendingIntent(R.id.ignoreButton,notificationDataParser.getPendingSwitchIntent());
        contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton,notificationDataParser.getPendingSwitchIntent());
        contentView.setOnClickPendingIntent(R.id.joinButton,notificationDataParser.getPendingIntent());
        contentView.setOnClickPendingIntent(R.id.imageView1,notificationDataParser.getPendingIntent());
        // Both layouts show getTitle rendered as HTML.
        contentView.setTextViewText(R.id.textView1, Html.fromHtml(notificationDataParser.getTitle()));
        if(NotificationDataParser.smallButtonKeyExists){
            contentView.setTextViewText(R.id.joinButton,notificationDataParser.getSmallButtonValue());
        }
        // This wiring applies to every type and runs after the type-specific block, so its text
        // wins over the small button text set there.
        contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,notificationDataParser.getPendingIntent());
        contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(notificationDataParser.getTitle()));
        if( NotificationDataParser.largeButtonKeyExists){
            contentViewExpanded.setTextViewText(R.id.JoinButton,notificationDataParser.getLargeButtonValue());
        }
        // Auto-cancel on tap, plus default lights and vibration, OR-ed in so that existing bits
        // remain.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |=Notification.DEFAULT_VIBRATE;
        // The sound URI names a raw resource by package name and numeric id: poker_notif_sound for
        // a poker win, drums otherwise.
        String playSound="android.resource://"+context.getPackageName()+"/"+(notificationDataParser.IsPokerWinNotification()?R.raw.poker_notif_sound:R.raw.drums);
        notification.sound= Uri.parse(playSound);
        return notification;
    }

    public void initialiseContentView(){

        // Fresh layouts are created on each call, so no card or visibility state carries over from
        // an earlier build.
        contentView = new RemoteViews(context.getPackageName(),R.layout.winnotif);
        contentViewExpanded = new RemoteViews(context.getPackageName(),R.layout.winnotifexpanded);
        // Guards against a null params array or a null eighth entry, but params still needs at
        // least eight entries.
        if(params!=null && params[7]!=null && !params[7].equals("")){
            setShow(contentView,contentViewExpanded,params[7]);
        }

        // The collapsed picture uses the bitmap exactly as getBitmap returns it, while the
        // expanded one is passed through getCroppedBitmap with 160.
        contentView.setImageViewBitmap(R.id.imageView1,notificationDataParser.getBitmap());
        contentViewExpanded.setImageViewBitmap(R.id.ImageView8, notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(), 160));

        // The expanded layout keeps only JoinButton visible. JoinButton2, ImageView1 and
        // IgnoreButton are hidden here, and no later code in this class makes them visible again.
        contentViewExpanded.setViewVisibility(R.id.JoinButton,View.VISIBLE);
        contentViewExpanded.setViewVisibility(R.id.JoinButton2,View.INVISIBLE);
        contentViewExpanded.setViewVisibility(R.id.ImageView1,View.INVISIBLE);
        contentViewExpanded.setViewVisibility(R.id.IgnoreButton,View.INVISIBLE);
    }
    /**
     * Hides all card backs so only blind cards (-2) show one, then fills three cards when there
     * are three entries and all pass Utils.isParsable.
     */
    public void setShow(RemoteViews remoteViews,RemoteViews expandedRemoteViews,  String cardList)
    {
        remoteViews.setViewVisibility(R.id.cardback1, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.cardback2,View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.cardback3,View.INVISIBLE);
        expandedRemoteViews.setViewVisibility(R.id.cardback1, View.INVISIBLE);
        expandedRemoteViews.setViewVisibility(R.id.cardback2,View.INVISIBLE);
        expandedRemoteViews.setViewVisibility(R.id.cardback3,View.INVISIBLE);
        // The string is split again for each test and each parse. A list with more than three
        // entries uses the first three, and any failing test leaves all card backs hidden.
        if (cardList.split(",").length >= 3 && (Utils.isParsable(cardList.split(",")[0]) && Utils.isParsable(cardList.split(",")[1]))
                && Utils.isParsable(cardList.split(",")[2])) {

            // Collapsed cards pass their small suit ids, which are used on devices below API 16.
            setCardData(remoteViews,Integer.parseInt(cardList.split(",")[0]), R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1,R.id.imageView2,R.id.cardback1,R.id.suit1small);
            setCardData(remoteViews,Integer.parseInt(cardList.split(",")[1]), R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2,R.id.imageView3,R.id.cardback2,R.id.suit2small);
            setCardData(remoteViews,Integer.parseInt(cardList.split(",")[2]), R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3,R.id.imageView4,R.id.cardback3,R.id.suit3small);

            // Expanded cards are drawn only from API 16, matching when bigContentView is attached.
            // The -1 tells setCardData and setBlind that the expanded layout has no small suit
            // view to change.
            if(Build.VERSION.SDK_INT >= 16) {

                setCardData(expandedRemoteViews,Integer.parseInt(cardList.split(",")[0]), R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1,R.id.imageView2,R.id.cardback1,-1);
                setCardData(expandedRemoteViews,Integer.parseInt(cardList.split(",")[1]), R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2,R.id.imageView3,R.id.cardback2,-1);
                setCardData(expandedRemoteViews,Integer.parseInt(cardList.split(",")[2]), R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3,R.id.imageView4,R.id.cardback3,-1);

            }
        }
    }
    // cardinfo encodes rank and suit (cardinfo / 13); -1 is a joker, -2 a blind card
    public void setCardData(RemoteViews remoteViews, int cardinfo, int card, int cardten, int suit, int suitmini,int imageview,int cardback,int suitsmall) {
        // value ends up 1..13 for a non-negative code. For example, code 13 gives 14 % 13 = 1, an
        // ace in suit 1, and code 38 gives 39 % 13 = 0, remapped to 13, a king in suit 2. A
        // negative code is kept as value, and suitIndex stays -1.
        int value;
        int suitIndex = -1;

        if (cardinfo >= 0) {
            value = (cardinfo + 1) % 13;
            if (value == 0) {
                value = 13;
            }
            suitIndex = cardinfo / 13;

        } else {
            value = cardinfo;
        }


        // Ranks 1 and 10 get special text: an ace shows "A", and a ten splits into "1" in card and
        // "0" in cardten. A ten is the only case where cardten is made visible.
        if (value <= 10 && value >= 0) {
            if (value > 1) {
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


            // Face cards and negative codes never use cardten.
            remoteViews.setViewVisibility(cardten, View.INVISIBLE);

            switch (value) {
                case -2:
                {
                    // Blind card: the face views are hidden and the back is shown.
                    setBlind(remoteViews, cardinfo, card, suit, suitmini,imageview,cardback,suitsmall);
                }
                break;
                case -1:
                    remoteViews.setTextViewText(card, "");
                    // Joker: blank rank text and the joker image in imageview.
                    remoteViews.setImageViewResource(imageview, R.drawable.card_back_joker_60);
                    break;
                // J, Q and K put a portrait drawable into the large suit view instead of a suit
                // symbol.
                case 11:
                        remoteViews.setTextViewText(card, "J");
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
                // Other negative codes change nothing in this switch.
                default:
                    break;
            }

        }

        // Negative codes also enter here, but suitIndex stays -1 for them, so both suit views are
        // hidden.
        if (value <= 10) {

            // On API 16 and above, the large suit view is padded by 15 on each side and shown, and
            // the small one is hidden if an id is given. Below API 16 only collapsed calls run,
            // and they always pass a real small suit id, so the small view is shown and the large
            // one hidden.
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
            // Text is black for spades and clubs and #A03C3C for hearts and diamonds. Both suit
            // views, and cardten for a ten, follow the suit. Unknown indexes from codes above 51
            // fall back to black spades.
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
                default:
                    remoteViews.setTextColor(card, Color.BLACK);
                    remoteViews.setTextColor(cardten, Color.BLACK);
                    remoteViews.setImageViewResource(suit, R.drawable.spades);
                    remoteViews.setImageViewResource(suitmini, R.drawable.spades);
                    break;
            }
            }
        } else {
            // On the face-card path, the portrait set above stays in the suit view, so only the
            // rank colour and the mini suit icon change.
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
     * Turns a slot into a face-down card: text, suit, mini suit and picture are hidden and
     * cardback is shown. The small suit view is hidden only for a positive id, which skips the -1
     * used by expanded calls.
     */
    public void setBlind(RemoteViews remoteViews,int cardinfo, int card, int suit, int suitmini,int imageview,int cardback,int suitsmall) {

        remoteViews.setViewVisibility(cardinfo, View.INVISIBLE);
        remoteViews.setViewVisibility(card, View.INVISIBLE);
        remoteViews.setViewVisibility(suit, View.INVISIBLE);
        remoteViews.setViewVisibility(suitmini,View.INVISIBLE);
        remoteViews.setViewVisibility(imageview, View.INVISIBLE);
        remoteViews.setViewVisibility(cardback, View.VISIBLE);
        if(suitsmall>0) remoteViews.setViewVisibility(suitsmall, View.INVISIBLE);
    }
}
