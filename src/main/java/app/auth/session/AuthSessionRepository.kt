/*
 * Keeps one authentication session in a preferences DataStore as an encrypted JSON string under a
 * single key, and exposes it as a flow. Saving turns the session into SessionData JSON, encrypts
 * it through SecureStorage under the label "auth_session_info", and writes the result. Reading
 * reverses that path on each DataStore emission. Failures on either side are logged and sent to
 * telemetry instead of being thrown.
 */
package app.auth.session

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.map

class AuthSessionRepository(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
    val json: JsonCodec,
    val cipher: SecureStorage,
    val logger: Logger,
    dispatcher: CoroutineDispatcher,
) {
    private val dataStore = authSessionDataStoreHolder.dataStore
    val dataStoreKey = stringPreferencesKey("auth_session_info")

    /**
     * Emits null when the key is absent, when decryption fails or when the JSON does not decode,
     * so collectors never see an exception from bad stored data.
     */
    val sessionFlow = dataStore.data
        .map { prefs -> prefs[dataStoreKey] }
        .map { encrypted ->
            encrypted?.let { enc ->
                // A value that cannot be decrypted yields no session
                val decrypted = cipher.decrypt("auth_session_info", enc)
                decrypted
                    .getOrElse {
                        logger.warn("AuthSessionDataStore: Decryption failed - ${it.message}")
                        Telemetry.instance().trackEvent(
                            mapOf(
                                "operation" to "storage.auth_session.decrypt",
                                "error" to (it.message ?: "unknown"),
                            ),
                        )
                        null
                    }
                    ?.let { json ->
                        try {
                            // The lambda parameter shadows the json property, so the qualified
                            // receiver is needed to reach the codec.
                            this@AuthSessionRepository.json.json.decodeFromString(SessionData.serializer(), json)
                        } catch (e: Exception) {
                            // Like a decryption failure, a decode failure is logged and tracked.
                            logger.warn("AuthSessionDataStore: Decoding failed - ${e.message}")
                            Telemetry.instance().trackEvent(
                                mapOf(
                                    "operation" to "storage.auth_session.decode",
                                    "error" to (e.message ?: "unknown"),
                                ),
                            )
                            null
                        }
                    }
            }
        }

    suspend fun saveSession(internalAuthSession: AuthSession) {
        val json =
            json.json.encodeToString(
                SessionData.serializer(),
                SessionData(
                    internalAuthSession.accessToken,
                    internalAuthSession.refreshToken,
                    internalAuthSession.userId,
                    internalAuthSession.expiresAt,
                ),
            )

        // On encryption failure nothing is written, and encrypt has already removed any earlier
        // value, so the flow then emits null.
        val session =
            encrypt(json)
                ?: return

        dataStore.edit { it[dataStoreKey] = session }
    }

    private suspend fun encrypt(
        json: String,
    ): String? {
        val encrypted = cipher.encrypt("auth_session_info", json)
        val encryptionError = encrypted.exceptionOrNull()
        if (encryptionError != null) {
            logger.error("AuthSessionDataStore: Encryption failed - ${encryptionError.message}")
            Telemetry.instance().trackEvent(
                mapOf(
                    "operation" to "storage.auth_session.encrypt",
                    "error" to (encryptionError.message ?: "unknown"),
                ),
            )
            // Clears the stored session when encryption fails
            dataStore.edit { it.remove(dataStoreKey) }
            return null
        }
        return encrypted.getOrNull()
    }
}
