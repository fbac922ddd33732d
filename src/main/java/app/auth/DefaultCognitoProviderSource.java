/*
 * Lazily builds and caches the Cognito credentials provider and sync manager for the logged-in
 * user held in Constants. getCredentialsProvider builds a TclCognitoAuthProvider from that user's
 * Cognito pool id, identity id and token. It does this only while no such provider is cached, and
 * wraps it in a CognitoCachingCredentialsProvider for the Firehose default region. getSyncManager
 * gets its provider from that method and rebuilds the manager when none exists or the caller
 * forces it. The three cached fields are plain public fields shared by both methods, and nothing
 * in this class resets them.
 */
package app.auth;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.user.CognitoTokenResponse;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;

import app.ui.support.CommonUtils;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class DefaultCognitoProviderSource implements CognitoProviderSource {

    public DefaultCognitoProviderSource(Context context) {
        super();
        this.context = context;
    }

    /**
     * Android context handed to both the credentials provider and the sync manager constructors.
     */
    public final Context context;
    public CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Stays null while no logged-in user with Cognito info exists, so every call in that state
     * builds a new credentials provider again.
     */
    public TclCognitoAuthProvider identityInfo;
    public CognitoSyncManager syncManager;

    @Override
    public CognitoSyncManager getSyncManager(boolean forceRecreate) {
        // Forcing rebuilds only the manager; the credentials provider it receives is the cached
        // one whenever identityInfo is already set.
        if (syncManager == null || forceRecreate) {
            // The tag applies to the next log call only.
            Timber.Forest.tag("WIPEALL");
            Timber.Forest.i("re-create  sync manager");
            Regions region = Constants.Companion.getFIREHOSE_DEFAULT_REGION();
            CognitoCachingCredentialsProvider cp = getCredentialsProvider();
            syncManager = new CognitoSyncManager(context, region, cp);
        }
        // Throws NullPointerException if the field is null, which the branch above rules out.
        Intrinsics.checkNotNull(syncManager);
        return syncManager;
    }

    @Override
    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        // Users and ids are logged only as hash codes.
        LoggedInUser currentUser = Constants.Companion.getUSER();
        LoggedInUser idUser = Constants.Companion.getUSER();
        CognitoTokenResponse idInfo = idUser == null ? null : idUser.getCognitoInfo();
        String cognitoId = idInfo == null ? null : idInfo.getIdentityId();
        LoggedInUser poolUser = Constants.Companion.getUSER();
        CognitoTokenResponse poolInfo = poolUser == null ? null : poolUser.getCognitoInfo();
        String cognitoPoolId = poolInfo == null ? null : poolInfo.getPoolId();
        // A missing user prints as null, and a missing identity or pool id prints as 0.
        Timber.Forest.i("user = " + (currentUser == null ? null : Integer.valueOf(currentUser.hashCode()))
                + "， user.cognito.id:" + (cognitoId == null ? 0 : cognitoId.hashCode())
                + ",pool: " + (cognitoPoolId == null ? 0 : cognitoPoolId.hashCode()));
        // Once a user's Cognito info has been used, later calls skip this block and return the
        // same provider, even if the user in Constants changes.
        if (identityInfo == null) {

            LoggedInUser user = Constants.Companion.getUSER();
            TclCognitoAuthProvider cognitoIdentityInfo = null;
            // Stays empty when there is no user or no Cognito info, and is compared with the new
            // provider's identity id at the end.
            String tempIdentityId = "";
            CognitoTokenResponse cognitoTokenResponse;
            if (user != null && (cognitoTokenResponse = user.getCognitoInfo()) != null) {
                String identityId = cognitoTokenResponse.getIdentityId();
                if (identityId == null) {
                    identityId = "";
                }
                tempIdentityId = identityId;
                String providerId = credentialsProvider == null ? null : credentialsProvider.getIdentityId();
                String infoId = identityInfo == null ? null : identityInfo.getIdentityId();
                Timber.Forest.d("#before new : credentialsProvider id = " + (providerId == null ? 0 : providerId.hashCode())
                        + ", " + " tempid:" + tempIdentityId.hashCode() + ", provide" + (infoId == null ? 0 : infoId.hashCode()));

                Regions region = Constants.Companion.getFIREHOSE_DEFAULT_REGION();
                String poolId = cognitoTokenResponse.getPoolId();
                String newIdentityId = cognitoTokenResponse.getIdentityId();
                String token = cognitoTokenResponse.getToken();
                // A null pool id, identity id or token is replaced by an empty string before
                // reaching the auth provider.
                cognitoIdentityInfo = new TclCognitoAuthProvider(region, poolId == null ? "" : poolId,
                        newIdentityId == null ? "" : newIdentityId,
                        token == null ? "" : token);

            }
            // Null when no user or Cognito info was found; the credentials provider below is then
            // built with a null identity provider.
            identityInfo = cognitoIdentityInfo;
            credentialsProvider = new CognitoCachingCredentialsProvider(context, identityInfo, Constants.Companion.getFIREHOSE_DEFAULT_REGION());
            StringBuilder expirationLog = CommonUtils.logAndBuild(Timber.Forest, "TclCognitoAuthProvider", " credentialsProvider session expiration time - ");
            Timber.Forest.i(expirationLog.append(credentialsProvider != null ? Integer.valueOf(credentialsProvider.getSessionDuration()) : null)
                    .append(", ")
                    .append(credentialsProvider != null ? credentialsProvider.getSessionCredentitalsExpiration() : null)
                    .append(' ').toString());
            String infoPoolId = identityInfo == null ? null : identityInfo.getIdentityPoolId();
            LoggedInUser logUser = Constants.Companion.getUSER();
            CognitoTokenResponse logInfo = logUser == null ? null : logUser.getCognitoInfo();
            String userIdentityId = logInfo == null ? null : logInfo.getIdentityId();
            Timber.Forest.i("pool id = " + (infoPoolId == null ? 0 : infoPoolId.hashCode())
                    + "，" + (userIdentityId == null ? 0 : userIdentityId.hashCode()));
            String infoIdentityId = identityInfo == null ? null : identityInfo.getIdentityId();
            Timber.Forest.i("identityId: = " + (infoIdentityId == null ? 0 : infoIdentityId.hashCode()) + ", tempIdentityId:" + tempIdentityId.hashCode());
            String providerPoolId = credentialsProvider == null ? null : credentialsProvider.getIdentityPoolId();
            Timber.Forest.d("credentialsProvider pool = " + (providerPoolId == null ? 0 : providerPoolId.hashCode()));
            // With no user, tempIdentityId is "" while identityInfo is null, so the comparison
            // fails and the mismatch is logged.
            if (!tempIdentityId.equals(identityInfo == null ? null : identityInfo.getIdentityId())) {
                String providerIdentityId = credentialsProvider == null ? null : credentialsProvider.getIdentityId();
                String currentInfoId = identityInfo == null ? null : identityInfo.getIdentityId();
                Timber.Forest.d("#NOT SAME, credentialsProvider id = " + (providerIdentityId == null ? 0 : providerIdentityId.hashCode())
                        + ", " + " tempid:" + tempIdentityId.hashCode() + ", provide" + (currentInfoId == null ? 0 : currentInfoId.hashCode()));
            }
        }

        // Throws NullPointerException if the provider is null; the block above assigns it whenever
        // it runs.
        Intrinsics.checkNotNull(credentialsProvider);
        return credentialsProvider;
    }

}
