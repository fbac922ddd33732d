// Stand-in for the AWS Android SDK (aws-android-sdk-core), which no registry serves.
// Written from the app's callers only; it talks to no AWS service.
package com.amazonaws.auth;

/** Supplies the Cognito identity (and its pool) a credentials provider works for. */
public interface AWSCognitoIdentityProvider {

    String getIdentityId();

    String getIdentityPoolId();
}
