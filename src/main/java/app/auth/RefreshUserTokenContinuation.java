/*
 * Continuation for the suspending TclCognitoAuthProvider.refreshUserToken, keeping the provider,
 * the current LoggedInUser and the step label between suspensions. When resumed, invokeSuspend
 * stores the incoming result and sets the sign bit of label. It then calls refreshUserToken again,
 * passing itself as the continuation.
 */
package app.auth;

import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
        c = "com.ralsadex.ideo.player.network.aws.TclCognitoAuthProvider",
        f = "TclCognitoAuthProvider.kt",
        l = {83, 88},
        m = "refreshUserToken"
)

public final class RefreshUserTokenContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    public final TclCognitoAuthProvider provider;
    public LoggedInUser user;

    public RefreshUserTokenContinuation(TclCognitoAuthProvider provider0, Continuation<? super RefreshUserTokenContinuation> completion) {
        super((Continuation) completion);
        this.provider = provider0;
    }


    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return TclCognitoAuthProvider.refreshUserToken(this.provider, this);
    }
}
