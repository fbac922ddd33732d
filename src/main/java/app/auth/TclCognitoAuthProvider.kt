package app.auth

import com.amazonaws.auth.AWSCognitoIdentityProvider
import com.amazonaws.regions.Regions
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.apiservice.ideoUserService
import timber.log.Timber
import java.io.IOException

/**
 * The Cognito identity of the signed-in user, as the user service hands it out (pool id, identity
 * id and token). refreshUserToken asks the user service for a new one.
 */
class TclCognitoAuthProvider(
    region: Regions,
    private val poolId: String,
    private var identityId: String,
    var token: String
) : AWSCognitoIdentityProvider {

    override fun getIdentityId(): String = identityId

    override fun getIdentityPoolId(): String = poolId

    companion object {
        /**
         * Refreshes the user's access token first when it has expired, then fetches the Cognito
         * token of the provider again. Returns the token, the old one when there is no user or the
         * call fails.
         */
        @JvmStatic
        suspend fun refreshUserToken(provider: TclCognitoAuthProvider): String {
            val user = Constants.USER ?: return provider.token
            val cognito = try {
                if (Constants.isUserTokenExpired()) {
                    val login = ideoUserService.refreshTokenSuspend(refreshToken = user.refreshToken).body()
                    if (login != null) {
                        IdeoApp.updateUserAccessToken(login, user.userId, user.dataId)
                    }
                }
                ideoUserService.getCognitoTokenSuspend(username = user.userId).body()
            } catch (e: IOException) {
                Timber.w(e, "refreshUserToken: request failed")
                return provider.token
            }
            if (cognito == null) {
                Timber.w("refreshUserToken: no cognito token")
                return provider.token
            }
            Constants.USER?.cognitoInfo = cognito
            provider.identityId = cognito.identityId
            provider.token = cognito.token
            return provider.token
        }
    }
}
