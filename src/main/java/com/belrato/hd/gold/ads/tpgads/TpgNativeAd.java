/*
 * Loads a native ad for one screen source and draws it as an overlay at a given position on the
 * activity. load() runs an AdLoader whose loaded listener stores the ad in m_ad and whose ad
 * listener reports failures, clicks, closes and impressions. show() inflates the layout chosen by
 * the source, binds the ad's assets into it, wraps it in a FrameLayout placed by margins and adds
 * that over the activity's content. hide() reports a dismissal, which reloads through the
 * overridden load(), then destroys the ad and detaches the container. m_ad is the state that the
 * listeners, show() and populateNativeAdView share.
 */
package com.belrato.hd.gold.ads.tpgads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.ads.callbacks.AdCallback;
import com.belrato.hd.gold.ads.constants.NativeAdSource;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class TpgNativeAd extends TpgAd {
    //#region DATA

    private NativeAd m_ad = null;
    private AdListener m_adListener;
    private OnPaidEventListener m_paidCallback;
    private NativeAd.OnNativeAdLoadedListener m_loadListener;
    /**
     * Picks the layout that show() inflates, the stats family and the ad's tag.
     */
    private NativeAdSource m_source; // where the native ad is shown

    /**
     * Container added by the latest show(), kept so hide() can detach it from its parent.
     */
    private FrameLayout m_nativeAdLayout;

    //#endregion

    //#region METHODS

    public TpgNativeAd(WeakReference<gold> activityRef, AdCallback callback, String adUnitId, NativeAdSource source){
        // The type "una" is the key under which the base class looks up its retry limit and its
        // retryable error codes; the index is always 0, since one instance serves each source.
        super(activityRef, callback, adUnitId, "una", 0);
        // Produces tags such as "native_ad_POKER_GAME", which also prefix the load, show and paid
        // stat tags.
        TAG = "native_ad_"+source.name();
        m_source = source;
        // The listeners are built before any load(), because load() hands m_loadListener and
        // m_adListener to each new AdLoader.
        setOnNativeAdLoadedListener();
        setAdListener();
        setOnPaidEventListener();
    }

    public void show(int width, int height, int x, int y){
        NativeAdView adView = null;
        // POKER_GAME gets its own layout and any other source gets the shared ad_unified layout.
        if(m_source == NativeAdSource.POKER_GAME){
            adView = (NativeAdView) m_activityRef.get().getLayoutInflater().inflate(R.layout.poker_ad_unified, null);
        } else {
            adView = (NativeAdView) m_activityRef.get().getLayoutInflater().inflate(R.layout.ad_unified, null);
        }

        if (adView == null)
            return;

        // The inflated view is dropped unused; the show stat with null response info records a
        // request that had no ad behind it.
        if (m_ad == null) {
            //tpg-debug & stats
            //field is sent as false as for native ad either ad is show or failed to show because
            // of this reason above that it is not for other ad so in show function there is no handling
            // required for native ad
            sendShowStatus(false, null);
            return;
        }
        //tpg-debug & stats
        sendShowStatus(false, m_ad.getResponseInfo());

        // Assign native ad object to the native view.
        populateNativeAdView(adView);

        // The box is width by height and is placed by its top and left margins. For example,
        // show(300, 250, 40, 100) puts a 300 by 250 box 40 from the left and 100 from the top.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.setMargins(x, y, 0, 0);
        m_nativeAdLayout = new FrameLayout(m_activityRef.get());
        m_nativeAdLayout.setLayoutParams(lp);
        m_nativeAdLayout.addView(adView);
        // The same params are passed again here, so the margins also apply within the activity's
        // content frame.
        m_activityRef.get().addContentView(m_nativeAdLayout, lp);
        m_nativeAdLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (m_ad == null) {
            // adDismissed clears the loaded flag, sets the reload reason to "onAdDismissed" and
            // calls the overridden load(), so a new request starts even when no ad was held.
            adDismissed(null);
        } else {
            adDismissed(m_ad.getResponseInfo());
            // Destroyed after adDismissed starts the reload; m_ad is cleared so show() does not use
            // the destroyed ad before the new one arrives.
            m_ad.destroy();
            m_ad = null;
        }

        // Null until the first successful show(), in which case there is nothing to remove.
        if (m_nativeAdLayout != null) {
            m_nativeAdLayout.setVisibility(View.INVISIBLE);
            if (m_nativeAdLayout.getParent() != null && (ViewGroup) m_nativeAdLayout.getParent() != null) {
                ((ViewGroup) m_nativeAdLayout.getParent()).removeView(m_nativeAdLayout);
            } else {
                // A container that is no longer attached is only logged, so a second hide()
                // without a show() does no harm.
                sendDebugStat(TAG, "hide_ad", "parent_null", "", "");
            }
        }
    }

    public void load(){
        super.load();

        // A new AdLoader is built on every load, with the same listeners reused.
        AdLoader.Builder builder = new AdLoader.Builder(m_activityRef.get(), m_adUnitId);
        builder.forNativeAd(m_loadListener);

        AdLoader adLoader = builder.withAdListener(m_adListener).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void setOnNativeAdLoadedListener(){
        m_loadListener = new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // The paid listener is attached before adLoaded, so revenue events from this ad
                // are reported with its response info.
                m_ad = nativeAd;
                m_ad.setOnPaidEventListener(m_paidCallback);

                adLoaded(m_ad.getResponseInfo());

                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "ad_loaded", "", "admob", getFamilyForStats(), "ads_native");
            }
        };
    }

    private void setAdListener(){
        m_adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // The base class decides whether to queue a retry, based on the error code and the
                // retry count for type "una".
                adFailedToLoad(adError);

                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "failure", Integer.toString(adError.getCode()), "admob", getFamilyForStats(), "ads_native");
            }

            @Override
            public void onAdClicked() {
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "ad_clicked", "", "admob",
                        getFamilyForStats(), "ads_native");
            }

            @Override
            public void onAdClosed() {
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "ad_closed", "", "admob", getFamilyForStats(), "ads_native");
            }

            @Override
            public void onAdImpression() {
                // An impression counts as the ad being shown, so the show delta runs from the show
                // request to the first impression.
                adShowed(m_ad == null ? null : m_ad.getResponseInfo());
            }

        };
    }

    private void setOnPaidEventListener(){
        m_paidCallback = new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                adPaidEvent(adValue, m_ad == null ? null : m_ad.getResponseInfo());
            }
        };
    }

    /**
     * Registers each asset view by id with the NativeAdView, then fills it from m_ad. The headline
     * and media views must exist in the layout. Each other asset view is hidden when the ad lacks
     * that asset: the icon uses GONE, which gives up its space, and the rest use INVISIBLE, which
     * keeps the layout's spacing. Must only be called while m_ad is non-null.
     */
    private void populateNativeAdView(NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(m_ad.getHeadline());

        // Media content is set on every call; there is no null check on the media view, so both
        // layouts need an ad_media view.
        adView.getMediaView().setMediaContent(m_ad.getMediaContent());

        // This method sets the text, images and the native ad, etc into the ad
        // view.
        if (adView.getBodyView() != null) {
            if (m_ad.getBody() == null) {
                Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
                ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(m_ad.getBody());
            }
        }

        if (adView.getCallToActionView() != null) {
            if (m_ad.getCallToAction() == null) {
                Objects.requireNonNull(adView.getCallToActionView())
                        .setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getCallToActionView())
                        .setVisibility(View.VISIBLE);
                ((Button) Objects.requireNonNull(adView.getCallToActionView()))
                        .setText(m_ad.getCallToAction());
            }
        }

        if (adView.getIconView() != null) {
            if (m_ad.getIcon() == null) {
                // Unlike the other assets, a missing icon collapses its space.
                Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
            } else {
                ((ImageView) Objects.requireNonNull(adView.getIconView()))
                        .setImageDrawable(m_ad.getIcon().getDrawable());
                Objects.requireNonNull(adView.getIconView()).setVisibility(View.VISIBLE);
            }
        }

        if (adView.getPriceView() != null) {
            if (m_ad.getPrice() == null) {
                Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
                ((TextView) Objects.requireNonNull(adView.getPriceView()))
                        .setText(m_ad.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (m_ad.getStore() == null) {
                Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
                ((TextView) Objects.requireNonNull(adView.getStoreView()))
                        .setText(m_ad.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (m_ad.getStarRating() == null) {
                Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                        .setRating(m_ad.getStarRating().floatValue());
                Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.VISIBLE);
            }
        }

        if (adView.getAdvertiserView() != null) {
            if (m_ad.getAdvertiser() == null) {
                Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) Objects.requireNonNull(adView.getAdvertiserView()))
                        .setText(m_ad.getAdvertiser());
                Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.VISIBLE);
            }
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(m_ad);

        // Get the video controller for the ad. One will always be provided, even if the ad doesn't
        // have a video asset.
        VideoController vc = m_ad.getMediaContent().getVideoController();

        // The lifecycle callback only defers to the default onVideoEnd and adds no behaviour of
        // its own.
        if (vc.hasVideoContent()) {
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    // Publishers should allow native ads to complete video playback before
                    // refreshing or replacing them with another ad in the same UI location.
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * MERGED maps to "merged" and POKER_GAME to "poker_gamescene"; any other source value falls
     * through to an empty family string.
     */
    private String getFamilyForStats(){
        switch (m_source){
            case MERGED:
                return "merged";
            case POKER_GAME:
                return "poker_gamescene";
        }
        return "";
    }

    //#endregion
}
