// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the SDK objects. The ads loader made here never loads an ad: every request is answered,
 * at once and on the calling thread, through the loader's error listeners with an AdError that says
 * no ad is available.
 */
public final class ImaSdkFactory {

    private static final String TAG = "ImaSdkStandIn";
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new Settings();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new DisplayContainer();
    }

    /**
     * The context, settings and container are ignored here, whereas IMA uses them to load and show
     * ads.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new Loader();
    }

    public AdsRequest createAdsRequest() {
        return new Request();
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new RenderingSettings();
    }

    /**
     * The values set on this class and on the display container and rendering settings below are
     * stored but never read, so unlike IMA they change nothing.
     */
    private static final class Settings implements ImaSdkSettings {
        boolean autoPlayAdBreaks = true;
        boolean debugMode;

        @Override
        public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) {
            this.autoPlayAdBreaks = autoPlayAdBreaks;
        }

        @Override
        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }
    }

    private static final class DisplayContainer implements AdDisplayContainer {
        ViewGroup container;

        @Override
        public void setAdContainer(ViewGroup container) {
            this.container = container;
        }
    }

    private static final class RenderingSettings implements AdsRenderingSettings {
        int bitrateKbps = -1;
        int loadVideoTimeoutMs = -1;

        @Override
        public void setBitrateKbps(int bitrateKbps) {
            this.bitrateKbps = bitrateKbps;
        }

        @Override
        public void setLoadVideoTimeout(int loadVideoTimeoutMs) {
            this.loadVideoTimeoutMs = loadVideoTimeoutMs;
        }
    }

    private static final class Request implements AdsRequest {
        String adTagUrl;
        ContentProgressProvider progressProvider;

        @Override
        public void setAdTagUrl(String adTagUrl) {
            this.adTagUrl = adTagUrl;
        }

        @Override
        public void setContentProgressProvider(ContentProgressProvider provider) {
            this.progressProvider = provider;
        }
    }

    private static final class Loader implements AdsLoader {
        private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            if (listener != null) {
                loadedListeners.add(listener);
            }
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            if (listener != null) {
                errorListeners.add(listener);
            }
        }

        @Override
        public void removeAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.remove(listener);
        }

        @Override
        public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.remove(listener);
        }

        @Override
        public void release() {
            loadedListeners.clear();
            errorListeners.clear();
        }

        /**
         * Unlike IMA, which fetches the ad tag over the network and answers later, this stub
         * answers each request at once on the calling thread, only through the error listeners;
         * the loaded listeners are never called.
         */
        @Override
        public void requestAds(AdsRequest request) {
            String url = request instanceof Request ? ((Request) request).adTagUrl : null;
            final AdError error = new AdError("No ad available: the IMA SDK is not in this build (ad tag "
                    + url + ")");
            Log.i(TAG, error.getMessage());
            AdErrorEvent event = new AdErrorEvent() {
                @Override
                public AdError getError() {
                    return error;
                }
            };
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(event);
            }
        }
    }
}
