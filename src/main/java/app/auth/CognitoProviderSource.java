/*
 * Supplies a Cognito sync manager, which callers can force to be rebuilt, and a Cognito caching
 * credentials provider.
 */
package app.auth;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;

public interface CognitoProviderSource {

    CognitoSyncManager getSyncManager(boolean forceRecreate);

    CognitoCachingCredentialsProvider getCredentialsProvider();

}
