/*
 * Keeps the user's sign-in state in an AuthStore and moves it between Unauthenticated,
 * AuthenticatedUnverified and Authenticated. On construction it reads the persisted session data;
 * if any is found it marks the state unverified and launches a background sync that refreshes the
 * tokens under a mutex. Login and refresh calls all pass their API result through handleAuthError.
 * That method either turns a success into a session, by way of the response's session update
 * action, or decides whether the failure warrants a logout. Every persisted session then runs a
 * wallet migration and, when one ran, a user refresh.
 */
package app.session

import app.api.ConfigProvider
import app.api.result.ApiError
import app.api.result.ApiException
import app.api.result.OfflineError
import app.auth.AccountTransferException
import app.auth.AuthException
import app.auth.AuthRefreshService
import app.auth.AuthRequest
import app.auth.CustomToken
import app.auth.FallbackResult
import app.auth.ForcedLogoutException
import app.auth.LoginRequest
import app.auth.SessionEvents
import app.auth.UserUpdate
import app.auth.di.WalletRouteFactory
import app.auth.AuthSessionResponse
import app.auth.AuthSessionResponseTokens
import app.auth.IgnoreResponse
import app.auth.SetResponse
import app.auth.UpdateCleared
import app.auth.session.SessionData
import app.connectivity.Connectivity
import app.inject.DependencyHolder
import app.interceptor.Logger
import app.platform.isOffline
import app.token.Mapper
import app.util.toResult
import app.wallet.MigrationCompleted
import app.wallet.MigrationFailed
import app.wallet.MigrationNotNeeded
import app.wallet.MigrationPartiallyFailed
import wallet.migration.WalletMigration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

class AuthSessionManager(
    private val privyApi: ConfigProvider,
    private val authStore: AuthStore,
    private val logger: Logger,
    private val sessionValidator: Mapper,
    private val authRepository: AuthRefreshService,
    private val connectivity: Connectivity,
    private val userFetcher: WalletMigration,
    logger2: DependencyHolder,
    logger3: DependencyHolder,
    walletRouteFactory: WalletRouteFactory
) {

    /**
     * Holds the sync job started by initSession; it is assigned only there.
     */
    private var authJob: Job? = null
    /**
     * SupervisorJob keeps one failing child, such as the init or sync coroutine, from cancelling
     * the scope and its other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * create(this) runs during construction, so the factory receives this manager before mutex and
     * sessionEvents, declared below, are initialized; the same result object is what authenticate
     * returns on every success.
     */
    private val fallbackResult: FallbackResult = walletRouteFactory.create(this)
    private val mutex = Mutex()
    private val sessionEvents: SessionEvents = SessionEvents()

    /**
     * Runs asynchronously, so when the constructor returns the state is still whatever AuthStore
     * started with.
     */
    init { scope.launch { initSession() } }

    suspend fun initSession() {
        val initialSessionData = authStore.authSessionDataStore.dataStore.first()

        if (initialSessionData == null) {
            // With nothing persisted the state becomes Unauthenticated; logout calls the API only
            // if the previous state was Authenticated.
            logout()
            return
        }

        // Setting the unverified state first matters because syncSession returns at once when it
        // finds Authenticated or Unauthenticated.
        authStore.updateState(AuthenticatedUnverified)
        authJob = scope.launch { syncSession() }
    }

    suspend fun persistSession(session: AuthSession) {
        // The state must be Authenticated before fetchUser, because refreshUser reads it and fails
        // on any other state.
        authStore.updateState(Authenticated(session))
        fetchUser()
    }

    /**
     * Reads a non-suspending snapshot of the state; AuthenticatedUnverified and Unauthenticated
     * both take the fallback.
     */
    fun <T> withSession(block: (AuthSession) -> T, fallback: () -> T): T {
        val currentState = authStore.readOnlyState.value
        if (currentState is Authenticated) {
            return block(currentState.session)
        }

        return fallback()
    }

    suspend fun waitForReady() {
        sessionEvents.ready.first { it }
    }

    suspend fun createSession(
        existingSession: AuthSession,
        user: User,
        identityToken: String?
    ): AuthSession {
        // A null identity token keeps the previous one, so a user update without one does not
        // erase it.
        val resolvedIdentityToken = identityToken ?: existingSession.identityToken

        val mergedSession = existingSession.copy(
            user = user,
            identityToken = resolvedIdentityToken
        )

        // persistSession runs fetchUser, which after a completed migration calls refreshUser and
        // can reach createSession again, so one call may chain through several persists.
        persistSession(mergedSession)
        return mergedSession
    }

    suspend fun <T> withRefreshedSession(block: suspend (AuthSession) -> Result<T>): Result<T> {
        // On failure the block is never run and the refresh error is returned unchanged.
        val session = refreshSessionOrFail().getOrElse { return Result.failure(it) }
        return block(session)
    }

    suspend fun handleSessionAction(
        authResponse: AuthSessionResponse,
        existingSession: SessionData?
    ): Result<AuthSession> {
        val action = authResponse.sessionUpdateAction
        val loginMethod = authResponse.loginMethod

        // UpdateCleared logs out and fails. IgnoreResponse merges the response's optional tokens
        // with known ones. SetResponse takes the response tokens as they are. Both non-clear
        // actions require a user in the response.
        return when (action) {
            is UpdateCleared -> handleForcedLogout()

            is IgnoreResponse -> {
                val responseUser = authResponse.user
                if (responseUser == null) {
                    logger.error("Privy backend returned a null user for a non-clear session update action.")
                    return Result.failure(
                        AuthException("Privy backend returned a null user for a non-clear session update action.")
                    )
                }

                // Each token may be null here; restoreSession fills gaps from memory, storage or
                // existingSession.
                restoreSession(
                    responseUser,
                    action.accessToken,
                    action.refreshToken,
                    action.identityToken,
                    existingSession,
                    loginMethod
                )
            }

            is SetResponse -> {
                val responseUser = authResponse.user

                if (responseUser == null) {
                    logger.error("Privy backend returned a null user for a non-clear session update action.")
                    return Result.failure(
                        AuthException("Privy backend returned a null user for a non-clear session update action.")
                    )
                }

                // No fallback is applied: the session is built only from the tokens in the
                // response.
                storeUser(
                    responseUser,
                    action.authSessionResponseTokens,
                    loginMethod
                )
            }
        }
    }

    suspend fun handleAuthError(
        resultOrApiError: Result<AuthSessionResponse>,
        existingSession: SessionData?
    ): Result<AuthSession> {
        val error = resultOrApiError.exceptionOrNull()
        // Success goes straight to session handling; everything below handles failures only.
        if (error == null) {
            val authSessionResponse = resultOrApiError.getOrThrow()
            return handleSessionAction(authSessionResponse, existingSession)
        }

        val apiException = error as? ApiException
        val errorBody = apiException?.body

        // A transfer error missing either nonce or account falls through to the generic handling,
        // where its 4xx status would log the user out.
        if (errorBody?.code == "account_transfer_required") {
            val transferDetails = errorBody.details
            if (transferDetails?.nonce != null && transferDetails.account != null) {
                return Result.failure(AccountTransferException("Account transfer required"))
            }
        }

        val cause = error.cause

        // Only ApiExceptions with a 4xx status log out. A 503 or a network exception keeps the
        // stored credentials; a 401 clears them.
        if (!isClientError(error)) {
            logger.warn(
                """
                    Auth request failed, but not because Privy API returned a 401.
                    Bubbling error up without clearing user credentials.
                    Error: $error
                    Cause: $cause
                """.trimIndent()
            )
        } else {
            val statusCode = apiException?.statusCode
            val errorCode = apiException?.body?.code
            logger.error("Privy API rejected auth request (HTTP $statusCode, code=$errorCode), logging user out.")
            logout()
        }

        // The original error is returned in both branches, so callers see the same failure whether
        // or not a logout happened.
        return Result.failure(error)
    }

    suspend fun handleForcedLogout(): Result<AuthSession> {
        // Logging out first means callers see the Unauthenticated state by the time they get the
        // failure.
        logout()
        return Result.failure(
            ForcedLogoutException("Authenticate was successful, but Privy backend requested this user be logged out.")
        )
    }

    suspend fun restoreSession(
        user: User,
        freshAccessToken: String?,
        freshRefreshToken: String?,
        freshIdentityToken: String?,
        existingSession: SessionData?,
        loginMethod: LoginMethod
    ): Result<AuthSession> {
        logger.debug("Session action 'ignore': freshAccessToken=${freshAccessToken != null}, freshRefreshToken=${freshRefreshToken != null}, freshIdentityToken=${freshIdentityToken != null}")
        // The response's access token is preferred; with a null existingSession, as on login, it
        // must come from the response or the restore fails.
        val accessToken = freshAccessToken ?: existingSession?.accessToken

        if (accessToken == null) {
            logger.error("Cannot restore session: no access token available from response or existing session.")
            return Result.failure(AuthException("Cannot restore session: no access token available."))
        }

        // The current session's refresh token wins over the stored one.
        val authState = authStore.readOnlyState.value
        val currentRefresh = (authState as? Authenticated)?.session?.refreshToken
            ?: authStore.authSessionDataStore.dataStore.first()?.refreshToken

        // Order of precedence is the response, then the in-memory or stored token, then
        // existingSession. Example: response null, state Authenticated with "r1", existingSession
        // "r0" gives "r1".
        val refreshToken = freshRefreshToken ?: currentRefresh ?: existingSession?.refreshToken
        if (refreshToken == null) {
            logger.error("Cannot restore session: no refresh token available from response or existing session.")
            return Result.failure(AuthException("Cannot restore session: no refresh token available."))
        }

        // Unlike the refresh token, the identity token is never taken from the in-memory state or
        // the data store.
        val identityToken = freshIdentityToken ?: existingSession?.identityToken
        val session = AuthSession(user, accessToken, refreshToken, identityToken, loginMethod)
        persistSession(session)
        return Result.success(session)
    }

    suspend fun storeUser(
        user: User,
        authSessionResponseTokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod
    ): Result<AuthSession> {
        val session = AuthSession(
            user,
            authSessionResponseTokens.token,
            authSessionResponseTokens.refreshToken,
            authSessionResponseTokens.identityToken,
            loginMethod
        )
        persistSession(session)
        return Result.success(session)
    }

    suspend fun login(loginRequest: LoginRequest): Result<AuthSession> {
        val result = privyApi.login(loginRequest)
        // Passing a null existing session means an ignore response can only restore if it carries
        // its own access token.
        val mappedResult = result.toResult()
        val error = mappedResult.exceptionOrNull()

        if (error != null) {
            logger.debug("Login failed, error: $error")
        }

        return handleAuthError(mappedResult, null)
    }

    suspend fun authenticate(authRequest: AuthRequest): Result<FallbackResult> {
        val result = login(authRequest)
        // Maps a successful session to the shared fallbackResult; failures pass through unchanged.
        return result.map { fallbackResult }
    }

    suspend fun logout() {
        val authState = authStore.readOnlyState.value
        // The local state is cleared before the remote call, so the user is logged out locally
        // even if the API call fails; that failure is only logged.
        authStore.updateState(Unauthenticated)

        if (authState is Authenticated) {
            // Uses the token captured before the state change, since the state no longer holds it.
            val result = privyApi.logout(authState.session.accessToken)
            if (result is ApiError) {
                logger.error("Failed to call /sessions/logout: $result")
            }
        }
    }

    suspend fun fetchUser(): Result<Unit> {
        // Both the completed and the partially failed migration refresh the user, and
        // refreshUser's own result is discarded.
        val result = userFetcher.migrateWallets()

        return when (result) {
            MigrationCompleted -> {
                refreshUser()
                Result.success(Unit)
            }

            is MigrationPartiallyFailed -> {
                refreshUser()
                // The migration error is returned even though the user was refreshed.
                Result.failure(result.error)
            }

            MigrationNotNeeded -> Result.success(Unit)

            is MigrationFailed -> Result.failure(result.error)
        }
    }

    suspend fun loginWithCustomToken(): Result<AuthSession> {
        // No token provider is configured for custom auth.
        val tokenProvider: (suspend () -> String?)? = null
        if (tokenProvider == null) {
            return Result.failure(AuthException("Custom auth tokenProvider not set."))
        }

        val customAccessToken = try {
            tokenProvider()
        } catch (e: Exception) {
            // ensureActive rethrows if this coroutine was cancelled; a cancellation from the
            // provider alone is treated as an ordinary provider failure.
            if (e is CancellationException) {
                coroutineContext.ensureActive()
            }
            logger.error("Custom auth: tokenProvider failed, keeping session - ${e.message}")
            return Result.failure(AuthException("Custom auth tokenProvider failed: ${e.message}"))
        }

        // A null token logs out, whereas a thrown provider error keeps the session.
        if (customAccessToken == null) {
            logout()
            return Result.failure(AuthException("Custom access token from tokenProvider null. Logging user out."))
        }

        return login(CustomToken(customAccessToken))
    }

    suspend fun refreshIfNeeded(): Result<AuthSession> {
        val authState = authStore.readOnlyState.value

        // Unlike refreshSessionOrFail, an Authenticated session is refreshed without first
        // checking whether its token needs it.
        return when (authState) {
            is Authenticated -> refreshSession(authState.session)
            is AuthenticatedUnverified -> refreshFromStorage()
            else -> Result.failure(AuthException("User must be authenticated before calling refresh."))
        }
    }

    suspend fun refreshSession(existingSession: AuthSession): Result<AuthSession> {
        // The offline check returns before any network request or custom-token attempt.
        if (isOffline(connectivity.status())) {
            return Result.failure(OfflineError)
        }

        // Custom logins get a new session by logging in again with a custom token rather than by a
        // token refresh.
        return when (existingSession.loginMethod) {
            LoginMethod.Custom -> loginWithCustomToken()
            else -> requestSession(
                existingSession.accessToken,
                existingSession.refreshToken,
                existingSession.loginMethod,
                existingSession.identityToken
            )
        }
    }

    /**
     * Same as refreshSession, but it starts from persisted SessionData instead of an in-memory
     * session.
     */
    suspend fun refreshWithSession(session: SessionData): Result<AuthSession> {
        if (isOffline(connectivity.status())) {
            return Result.failure(OfflineError)
        }

        return when (session.loginMethod) {
            LoginMethod.Custom -> loginWithCustomToken()
            else -> requestSession(
                session.accessToken,
                session.refreshToken,
                session.loginMethod,
                session.identityToken
            )
        }
    }

    suspend fun refreshFromStorage(): Result<AuthSession> {
        val storedSession = authStore.authSessionDataStore.dataStore.first()
        if (storedSession != null) {
            return refreshWithSession(storedSession)
        }

        // An unverified state with nothing persisted cannot be recovered, so it becomes
        // Unauthenticated.
        logout()

        return Result.failure(AuthException("User must be authenticated before calling refresh session."))
    }

    suspend fun refreshSessionOrFail(): Result<AuthSession> {
        val authState = authStore.readOnlyState.value

        return when (authState) {
            is Authenticated -> refreshIfValid(authState.session)
            is AuthenticatedUnverified -> refreshFromStorage()
            else -> Result.failure(AuthException("User must be authenticated before calling refresh session."))
        }
    }

    /**
     * A refresh happens only when the validator reports needsRefresh; otherwise the same session
     * is returned without a network call.
     */
    suspend fun refreshIfValid(session: AuthSession): Result<AuthSession> {
        val isValid = sessionValidator.validate(session.accessToken)
        if (isValid.needsRefresh()) {
            return refreshSession(session)
        }
        return Result.success(session)
    }

    suspend fun requestSession(
        accessToken: String,
        refreshToken: String,
        loginMethod: LoginMethod,
        identityToken: String?
    ): Result<AuthSession> {
        // coroutineScope suspends until any children started inside the refresh have finished.
        val result = coroutineScope {
            authRepository.refresh(loginMethod, accessToken, refreshToken)
        }
        val mappedResult = result.toResult()
        // The tokens just used are passed on as the existing session, so an ignore response
        // without fresh tokens reuses them.
        return handleAuthError(
            mappedResult,
            SessionData(accessToken, refreshToken, loginMethod, identityToken)
        )
    }

    suspend fun refreshUser(): Result<AuthSession> {
        val authState = authStore.readOnlyState.value
        if (authState is Authenticated) {
            return refreshUserData(authState.session)
        }
        return Result.failure(AuthException("User must be authenticated before calling refresh user."))
    }

    suspend fun refreshUserData(existingSession: AuthSession): Result<AuthSession> {
        val isValid = sessionValidator.validate(existingSession.accessToken)
        // An expiring token is refreshed instead, and that path yields a refreshed session rather
        // than fresh user data.
        if (isValid.needsRefresh()) {
            return refreshSession(existingSession)
        }

        val result = privyApi.refreshUser(existingSession.accessToken)
        val mappedResult = result.toResult()
        val error = mappedResult.exceptionOrNull()
        if (error != null) {
            return Result.failure(error)
        }

        // The cast throws ClassCastException if the success value is not a UserUpdate.
        val userUpdate = mappedResult.getOrThrow() as UserUpdate
        // createSession persists again, which reruns fetchUser.
        return Result.success(createSession(existingSession, userUpdate.user, userUpdate.identityToken))
    }

    @OptIn(ExperimentalTime::class)
    suspend fun syncSession() {
        // The lock serializes concurrent syncs; because the state is checked inside it, a second
        // caller returns at once once the first has settled on Authenticated or Unauthenticated.
        mutex.withLock {
            val authState = authStore.readOnlyState.value
            if (authState is Authenticated || authState is Unauthenticated) {
                return
            }

            val storedSession = authStore.authSessionDataStore.dataStore.first()

            if (storedSession == null) {
                logout()
                return
            }

            // Timestamps and error attributes are computed here but not reported.
            Clock.System.now()
            val result = refreshWithSession(storedSession)
            val error = result.exceptionOrNull()
            if (error == null) {
                Clock.System.now()
                return
            }

            // A 4xx rejection clears the stored credentials.
            if (isClientError(error)) {
                val message = error.message ?: error.toString()
                Clock.System.now()
                mapOf("error" to message)
                logout()
            } else if (error is ForcedLogoutException) {
                val message = error.message ?: error.toString()
                Clock.System.now()
                mapOf("error" to message)
            } else {
                // The state is read again because the refresh may already have set Authenticated
                // or logged out.
                val currentState = authStore.readOnlyState.value
                if (currentState is Authenticated || currentState is Unauthenticated) {
                    val message = error.message ?: error.toString()
                    Clock.System.now()
                    mapOf("error" to message)
                } else {
                    logger.warn(
                        """
                                Session restoration failed, but not from Privy API rejection.
                                Updating auth state to AuthenticatedUnverified, and will not
                                clear user credentials.
                                Error: $error
                            """.trimIndent()
                    )
                    val message = error.message ?: error.toString()
                    Clock.System.now()
                    mapOf("error" to message)
                    // The credentials are kept and the state stays unverified, so a later
                    // refreshSessionOrFail or refreshIfNeeded retries from storage.
                    authStore.updateState(AuthenticatedUnverified)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun isClientError(error: Throwable): Boolean {
            val apiException = error as? ApiException
            val statusCode = apiException?.statusCode
            // Example: an ApiException with status 401 gives true, a 500 gives false, and an
            // IOException without a status gives false.
            return statusCode != null && statusCode in 400..499
        }
    }
}
