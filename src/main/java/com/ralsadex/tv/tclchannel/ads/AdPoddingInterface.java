/*
 * Plays IMA ad pods over an ExoPlayer content view from one shared instance. intiAds posts to the
 * UI thread, stores the player and views, builds a new loader and requests ads for the tag URL.
 * onAdsManagerLoaded then registers this instance on the manager and inits it. The LOADED event
 * pauses content, hides the player view, shows the ad layout and starts the ads, and
 * ALL_ADS_COMPLETED or an error reverses that swap and resumes content. The event callbacks
 * dereference the stored player and views, so intiAds must have run first.
 */
package com.ralsadex.tv.tclchannel.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.player.AdvertManager;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;

public class AdPoddingInterface implements AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {


    private static AdPoddingInterface adPoddingInterface;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private ImaSdkFactory sdkFactory;
    private AdDisplayContainer adDisplayContainer;
    private Player player;
    private Context context;
    private String currentAdTagUrl;
    private StyledPlayerView player_view;
    private FrameLayout adlayout;
    private LinearLayoutCompat playButtonContainer;

    private boolean mIsAdDisplayed = false;
    private String TAG = "Ads__";
    /**
     * When false, onAdError leaves paused content paused; other paths ignore it.
     */
    private boolean playStatus = true;
    /**
     * Lazily created and never reset, so player and views carry over between intiAds calls; each
     * intiAds builds a new loader and releases the old one.
     */
    public static synchronized AdPoddingInterface getAdPoddingInterface(){
        if(adPoddingInterface==null){
            adPoddingInterface = new AdPoddingInterface();
        }
        return adPoddingInterface;
    } private void requestAds() {

        // Only one manager is kept: the previous one is destroyed before a new request, and the
        // reference is replaced in onAdsManagerLoaded.
        if(adsManager!=null){
            adsManager.destroy();

        }
        AdsRequest request = sdkFactory.createAdsRequest();
        if(AdvertManager.Companion.getDEBUG()){
            Log.i(TAG, currentAdTagUrl);
        }
        request.setAdTagUrl( currentAdTagUrl );

        // IMA reads this to time ad breaks against content. It gets position and duration in ms,
        // or NOT_READY while an ad shows, when there is no player, or when the duration is unknown
        // (ExoPlayer reports an unknown duration as a negative value).
        request.setContentProgressProvider(new ContentProgressProvider() {

            @Override
            public VideoProgressUpdate getContentProgress() {

                if (mIsAdDisplayed || player==null || ((ExoPlayer)player).getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(((ExoPlayer)player).getCurrentPosition(),
                        ((ExoPlayer)player).getDuration());


            }
        });

        adsLoader.requestAds(request);
    }

    /**
     * Destroys and forgets the manager; the loader and view state are kept.
     */
    public void destoryAds() {
        if(adsManager!=null){
            adsManager.destroy();
            adsManager = null;

        }

    }

    public void intiAds(Context context, FrameLayout adlayout, Player player, String adTagUrl, StyledPlayerView player_view){

        // Everything runs later on the layout's UI thread, so the fields are not yet set when
        // intiAds returns. Calls such as pauseAds made right after it still see the earlier state.
        adlayout.post(new Runnable() {
            @Override
            public void run() {

                playButtonContainer =player_view.findViewById(R.id.player_button_container);
                AdPoddingInterface.this.context = context;
                AdPoddingInterface.this.adlayout = adlayout;
                AdPoddingInterface.this.player = player;
                currentAdTagUrl = adTagUrl;
                AdPoddingInterface.this.player_view = player_view;

                sdkFactory = ImaSdkFactory.getInstance( );
                ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
                // With auto-play off, an ad starts only when the LOADED case calls
                // adsManager.start().
                settings.setAutoPlayAdBreaks( false );
                settings.setDebugMode( false );
                adDisplayContainer = sdkFactory.createAdDisplayContainer( );

                adDisplayContainer.setAdContainer( adlayout );
                // Listeners come off the old loader before release so its late callbacks cannot
                // reach this shared instance.
                if (adsLoader != null) {
                    adsLoader.removeAdsLoadedListener( AdPoddingInterface.this);
                    adsLoader.removeAdErrorListener( AdPoddingInterface.this);
                    adsLoader.release();
                }
                adsLoader = sdkFactory.createAdsLoader( context, settings, adDisplayContainer );
                adsLoader.addAdsLoadedListener( AdPoddingInterface.this);
                adsLoader.addAdErrorListener( AdPoddingInterface.this);
                requestAds();

            }
        });



    }



    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {

        // On error, drop the manager and swap the ad layout back to the player view before
        // resuming content.
        Log.e(TAG, "vast error :" + adErrorEvent.getError().getMessage());
        if(adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        adlayout.setVisibility(View.GONE);
        player_view.setVisibility( View.VISIBLE );
        if(!((BasePlayer)player).isPlaying()) {
            Log.e(TAG, "vast error, player not playing, playStatus = " + playStatus);
            // Content resumes only if it was not playing and playStatus allows it.
            if (playStatus) {
                ((BasePlayer) player).play();
            }
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {

            case LOADED:

                // Content is paused and hidden before the ad starts so the two don't play over
                // each other; adsManager was set in onAdsManagerLoaded, which comes before this
                // event.
                if (((BasePlayer)player).isPlaying()) {
                    ((BasePlayer)player).pause();
                }
                player_view.setVisibility( View.GONE );

                adlayout.setVisibility( View.VISIBLE );
                adsManager.start();
                if(AdvertManager.Companion.getDEBUG()){
                    Log.i(TAG, "AD LOADED");
                }

                break;
            case STARTED:
                if(AdvertManager.Companion.getDEBUG()){
                    Log.i(TAG, "AD STARTED");
                }

                break;

            case CONTENT_PAUSE_REQUESTED:

                if(AdvertManager.Companion.getDEBUG()){
                    Log.i(TAG, "Content pause");
                }


                break;
            case CONTENT_RESUME_REQUESTED:
                if(AdvertManager.Companion.getDEBUG()){
                    Log.i(TAG, "Content Resume");
                }
                break;
            case PAUSED:
                if(AdvertManager.Companion.getDEBUG()){
                    Log.i(TAG, "AD Pause");
                }
                break;
            case RESUMED:
                // IMA's resume event is passed back to the manager to continue the ad.
                adsManager.resume();
                if(AdvertManager.Companion.getDEBUG()){
                    Log.i(TAG, "AD Resume");
                }
                break;
            case ALL_ADS_COMPLETED:

                // Swap back to content and give the play button container focus so remote
                // navigation lands on the controls.
                adlayout.setVisibility(View.GONE );
                player_view.setVisibility( View.VISIBLE );
                if(playButtonContainer!=null){
                    playButtonContainer.requestFocus();
                }
                if(AdvertManager.Companion.getDEBUG()) {

                    Log.i(TAG, "AD ALL_ADS_COMPLETED");
                }
                if(adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                // The loader reference is dropped without release, so the next intiAds skips its
                // release step.
                adsLoader = null;

                ((BasePlayer)player).play();

                break;

            default:
                break;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Ad media is capped at 10,000 kbps and given 16,000 ms to load.
        AdsRenderingSettings settings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
        settings.setBitrateKbps(10000);
        settings.setLoadVideoTimeout(16000);
        adsManager = adsManagerLoadedEvent.getAdsManager();
        // Listeners are added before init so events raised during init reach this instance.
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init(settings);
    }

    public void pauseAds() {
        if(adsManager!=null){
            adsManager.pause();
        }
    }

    /**
     * Acts only with a live manager: it pauses content, shows the ad layout and resumes the ad,
     * the reverse of the completion swap.
     */
    public void resumeAds() {

        if(adsManager!=null) {
            if (((BasePlayer)player).isPlaying()) {
                ((BasePlayer)player).pause();
            }
            player_view.setVisibility( View.GONE );
            adlayout.setVisibility( View.VISIBLE );
            adsManager.resume();
        }
    }

    public void setPlayStatus(boolean playStatus) {
        this.playStatus = playStatus;
    }
}
