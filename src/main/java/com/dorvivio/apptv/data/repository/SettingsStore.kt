/*
 * Persists the app's settings. Most values live in a Preferences DataStore file named "settings".
 * They are read through Flows that fill in defaults for each snapshot, and written through suspend
 * edit transactions. The playlist and SMB passwords go to an encrypted SharedPreferences when one
 * can be built. Reads prefer that store and fall back to the plaintext DataStore keys, and a write
 * keeps the plaintext copy only when the encrypted write was impossible. Resume points and source
 * memory are stored as delimited strings inside string sets and parsed on read.
 */
package com.dorvivio.apptv.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dorvivio.apptv.data.model.AppMode
import com.dorvivio.apptv.data.model.PlaybackSettings
import com.dorvivio.apptv.data.model.PlaylistConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps one DataStore for the "settings" file, so every
 * SettingsStore works on the same data; opening a second DataStore on the same file in one process
 * is not allowed.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds no state of its own beyond the lazily built encrypted store; each setter is its own atomic
 * edit, so two setters are not applied together.
 */
class SettingsStore(val context: Context) {

    // --- secreto (contraseñas): almacén cifrado con clave de Android Keystore ---
    // null si el almacén cifrado no está disponible en el dispositivo.
    val secrets: SharedPreferences? by lazy {
        // The lazy block runs on first access only, and runCatching turns any keystore or file
        // failure into null; that null is cached, so this instance never retries and every secret
        // path then uses the DataStore fallback.
        runCatching {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Preference names are encrypted deterministically (SIV) so they can still be looked
            // up, and values with GCM, all under a master key kept in Android Keystore.
            EncryptedSharedPreferences.create(
                context,
                "secure_settings",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrNull()
    }

    // These strings are the stored identifiers; changing one makes previously saved values
    // unreachable and the readers return their defaults.
    val keyPlaylistName = stringPreferencesKey("playlist_name")
    val keyBaseUrl = stringPreferencesKey("base_url")
    val keyUsername = stringPreferencesKey("username")
    // Read only as a fallback when the encrypted store has no value; migrateSecretsOnce and a
    // successful updateConfig remove it.
    val keyPassword = stringPreferencesKey("password") // legacy (migrado)
    val keyLastChannelId = stringPreferencesKey("last_channel_id")
    val keyAllowedChannels = stringSetPreferencesKey("allowed_channel_ids")
    val keyAdminPin = stringPreferencesKey("admin_pin")

    // Reproducción
    val keyBufferSeconds = intPreferencesKey("buffer_seconds")
    val keyMaxRetries = intPreferencesKey("max_retries")
    val keyStallTimeout = intPreferencesKey("stall_timeout_seconds")
    val keyFormatFallback = booleanPreferencesKey("format_fallback")
    val keyWifiLock = booleanPreferencesKey("wifi_lock")
    // Ajustes prácticos
    val keyUserAgent = stringPreferencesKey("user_agent")
    val keyVideoOutput = stringPreferencesKey("video_output")
    val keyAdultPin = stringPreferencesKey("adult_pin")
    val keyHiddenFilters = stringSetPreferencesKey("hidden_filters")
    val keyHiddenFiltersVod = stringSetPreferencesKey("hidden_filters_vod")
    val keyHiddenFiltersSeries = stringSetPreferencesKey("hidden_filters_series")
    val keyAppMode = stringPreferencesKey("app_mode")
    val keyWatchedVod = stringSetPreferencesKey("watched_vod")
    val keyResumePoints = stringSetPreferencesKey("resume_points") // "id|posMs"

    // Reproductor: anti-cortes / framerate / túnel / formato / OSD
    val keyAggressive = booleanPreferencesKey("aggressive_antifreeze")
    val keyMatchFrameRate = booleanPreferencesKey("match_frame_rate")
    val keyTunneling = booleanPreferencesKey("tunneling")
    val keyLiveFormat = stringPreferencesKey("live_format")
    val keyShowStats = booleanPreferencesKey("show_stats")
    val keyDiagnostics = booleanPreferencesKey("diagnostics")
    val keyAutoNext = booleanPreferencesKey("pb_auto_next")
    // EPG
    val keyEpgUrl = stringPreferencesKey("epg_url")

    // GRABACIÓN (DVR)
    val keyDvrEnabled = booleanPreferencesKey("dvr_enabled")
    val keyDvrStorage = stringPreferencesKey("dvr_storage")
    val keyDvrTreeUri = stringPreferencesKey("dvr_tree_uri")      // SAF tree uri
    val keySmbUrl = stringPreferencesKey("dvr_smb_url")            // smb://host/carpeta/
    val keySmbUser = stringPreferencesKey("dvr_smb_user")
    val keySmbPass = stringPreferencesKey("dvr_smb_pass") // legacy (migrado al almacén cifrado)
    val keySmbV1 = booleanPreferencesKey("dvr_smb_v1")
    // RECIENTES (conjuntos de id)
    val keyRecentVod = stringSetPreferencesKey("recent_vod")
    val keyRecentSeries = stringSetPreferencesKey("recent_series")
    // Datos / UX
    val keyLiveRewind = booleanPreferencesKey("live_rewind")
    val keyPreviewFollow = booleanPreferencesKey("preview_follow_focus")
    // ADULTOS (oculto por defecto)
    val keyAdultVisible = booleanPreferencesKey("adult_visible")

    // Deporte
    val keySportsHub = booleanPreferencesKey("sports_hub")

    // Último stack de una excepción no capturada
    val keyLastCrash = stringPreferencesKey("last_crash")

    // Memoria de fuente
    val keySourceMemory = stringSetPreferencesKey("source_memory") // "clave\u0001valor"
    // Holds only the latest URL passed to rememberSource that starts with "http", independent of
    // the user.
    val keySourceM3u = stringPreferencesKey("source_m3u")

    // --- read ---

    val config: Flow<PlaylistConfig> = context.dataStore.data.map {
        // The password comes from the encrypted "iptv_password" entry; if that is missing or empty
        // the legacy DataStore key is used. For example, an encrypted "" plus a DataStore "abc"
        // yields "abc".
        PlaylistConfig(
            playlistName = it[keyPlaylistName].orEmpty(),
            baseUrl = it[keyBaseUrl].orEmpty(),
            username = it[keyUsername].orEmpty(),
            password = secrets?.getString("iptv_password", null).orEmpty().ifEmpty { it[keyPassword].orEmpty() }
        )
    }

    // True only when the username and the password, resolved with the same encrypted-then-legacy
    // fallback as config, are both non-blank.
    val hasSavedConfig: Flow<Boolean> = context.dataStore.data.map {
        it[keyUsername].orEmpty().isNotBlank() &&
            secrets?.getString("iptv_password", null).orEmpty().ifEmpty { it[keyPassword].orEmpty() }.isNotBlank()
    }

    // A stored empty set and a key that was never written both give an empty set, so callers
    // cannot tell them apart.
    val allowedChannelIds: Flow<Set<String>> = context.dataStore.data.map {
        it[keyAllowedChannels] ?: emptySet()
    }

    val adminPin: Flow<String> = context.dataStore.data.map {
        it[keyAdminPin].orEmpty()
    }

    val lastChannelId: Flow<String> = context.dataStore.data.map {
        it[keyLastChannelId].orEmpty()
    }

    val adultPin: Flow<String> = context.dataStore.data.map { it[keyAdultPin].orEmpty() }

    val adultVisible: Flow<Boolean> = context.dataStore.data.map { it[keyAdultVisible] ?: false }

    val hiddenFilters: Flow<Set<String>> = context.dataStore.data.map {
        it[keyHiddenFilters] ?: emptySet()
    }

    val hiddenFiltersVod: Flow<Set<String>> = context.dataStore.data.map {
        it[keyHiddenFiltersVod] ?: emptySet()
    }

    val hiddenFiltersSeries: Flow<Set<String>> = context.dataStore.data.map {
        it[keyHiddenFiltersSeries] ?: emptySet()
    }

    val recentVod: Flow<Set<String>> = context.dataStore.data.map { it[keyRecentVod] ?: emptySet() }
    val recentSeries: Flow<Set<String>> = context.dataStore.data.map { it[keyRecentSeries] ?: emptySet() }

    val watchedVod: Flow<Set<String>> = context.dataStore.data.map { it[keyWatchedVod] ?: emptySet() }

    val playbackSettings: Flow<PlaybackSettings> = context.dataStore.data.map {
        // Si el usuario nunca guardó el túnel, se activa por defecto solo en TV capaces.
        // Un ajuste guardado manda.
        val tv by lazy { capableTvDefault() }
        // Because tv is lazy, capableTvDefault runs only when no tunneling value is stored. On a
        // fresh install this yields a 15 s buffer, 5 retries, a 20 s stall timeout, format
        // fallback on, "ts" live format and "auto" video output.
        PlaybackSettings(
            autoNext = it[keyAutoNext] ?: false,
            bufferSeconds = it[keyBufferSeconds] ?: 15,
            maxRetries = it[keyMaxRetries] ?: 5,
            stallTimeoutSeconds = it[keyStallTimeout] ?: 20,
            formatFallback = it[keyFormatFallback] ?: true,
            wifiLock = it[keyWifiLock] ?: false,
            userAgent = it[keyUserAgent].orEmpty(),
            videoOutput = it[keyVideoOutput] ?: "auto",
            aggressiveAntiFreeze = it[keyAggressive] ?: false,
            matchFrameRate = it[keyMatchFrameRate] ?: false,
            tunneling = it[keyTunneling] ?: tv,
            liveStreamFormat = it[keyLiveFormat] ?: "ts",
            showStats = it[keyShowStats] ?: false,
            liveRewindEnabled = it[keyLiveRewind] ?: false,
            diagnostics = it[keyDiagnostics] ?: false
        )
    }

    // TV real (modo televisión, no Amazon) con memoria suficiente.
    fun capableTvDefault(): Boolean {
        // Tunneling is suggested only when the UI mode is television, the manufacturer is not
        // "Amazon" in any letter case, the device is not low-RAM, and memoryClass (the per-app
        // heap limit in MB) exceeds 160. So 192 passes and exactly 160 does not.
        val uiMode = context.getSystemService(android.content.Context.UI_MODE_SERVICE)
            as android.app.UiModeManager
        val tvMode = uiMode.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        val lying = android.os.Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
        if (!tvMode || lying) return false
        val am = context.getSystemService(android.content.Context.ACTIVITY_SERVICE)
            as android.app.ActivityManager
        return !am.isLowRamDevice && am.memoryClass > 160
    }

    // --- secretos ---

    /** Guarda un secreto en el almacén cifrado; false si no está disponible. */
    fun secretPut(name: String, value: String): Boolean {
        // apply() queues the write and returns at once, so true means the value is in the
        // encrypted prefs in memory, not that it has reached disk.
        val prefs = secrets ?: return false
        prefs.edit().putString(name, value).apply()
        return true
    }

    /** Mueve las contraseñas guardadas en claro en DataStore al almacén cifrado. */
    suspend fun migrateSecretsOnce() {
        // Without the encrypted store nothing is moved, so the plaintext copies are never deleted
        // without somewhere to put them.
        if (secrets == null) return
        val prefs = context.dataStore.data.first()
        val pass = prefs[keyPassword]
        val smbPass = prefs[keySmbPass]
        // When neither legacy key exists no edit is made, so repeated calls after a migration cost
        // only one read.
        if (pass == null && smbPass == null) return
        if (pass != null) secretPut("iptv_password", pass)
        if (smbPass != null) secretPut("smb_password", smbPass)
        // The copies are written before the keys are removed; if secretPut fails after secrets was
        // non-null, the plaintext is still removed.
        context.dataStore.edit {
            it.remove(keyPassword)
            it.remove(keySmbPass)
        }
    }

    // --- write ---

    suspend fun updateConfig(config: PlaylistConfig) {
        // The secret is written before the DataStore edit so the edit knows whether a plaintext
        // copy must be kept. An empty password stores "" encrypted and removes the legacy key, so
        // config later reads an empty password.
        val secureOk = secretPut("iptv_password", config.password)
        context.dataStore.edit {
            it[keyPlaylistName] = config.playlistName
            it[keyBaseUrl] = config.baseUrl
            it[keyUsername] = config.username
            // La contraseña va al almacén cifrado; DataStore solo la guarda si no hay otro sitio.
            if (!secureOk) it[keyPassword] = config.password else it.remove(keyPassword)
        }
    }

    // Replaces the whole set rather than merging, so the caller passes the complete allowed list
    // each time.
    suspend fun setAllowedChannelIds(ids: Set<String>) {
        context.dataStore.edit { it[keyAllowedChannels] = ids }
    }

    suspend fun setLastChannelId(id: String) {
        context.dataStore.edit { it[keyLastChannelId] = id }
    }

    suspend fun setAdminPin(pin: String) {
        // Trimmed before storing, so " 1234 " is saved and later compared as "1234".
        context.dataStore.edit { it[keyAdminPin] = pin.trim() }
    }

    suspend fun setAdultPin(pin: String) {
        context.dataStore.edit { it[keyAdultPin] = pin.trim() }
    }

    suspend fun setAdultVisible(visible: Boolean) {
        context.dataStore.edit { it[keyAdultVisible] = visible }
    }

    suspend fun setHiddenFilters(ids: LinkedHashSet<String>) {
        context.dataStore.edit { it[keyHiddenFilters] = ids }
    }

    // Ocultos por sección
    suspend fun setHiddenFiltersVod(ids: Set<String>) {
        context.dataStore.edit { it[keyHiddenFiltersVod] = ids }
    }

    suspend fun setHiddenFiltersSeries(ids: Set<String>) {
        context.dataStore.edit { it[keyHiddenFiltersSeries] = ids }
    }

    // RECIENTES VOD/SERIES: añade un id al conjunto indicado
    suspend fun addRecent(key: Preferences.Key<Set<String>>, id: String) {
        // The new set is the old one plus id; an id already present leaves it unchanged, and as a
        // set it keeps no recency order.
        context.dataStore.edit { s -> s[key] = (s[key] ?: emptySet()) + id }
    }

    suspend fun setPlaybackSettings(settings: PlaybackSettings) {
        // Every field is written, including tunneling, so after the first save the capable-TV
        // default in playbackSettings no longer applies. The stored tunneling value wins even on
        // other hardware.
        context.dataStore.edit {
            it[keyAutoNext] = settings.autoNext
            it[keyBufferSeconds] = settings.bufferSeconds
            it[keyMaxRetries] = settings.maxRetries
            it[keyStallTimeout] = settings.stallTimeoutSeconds
            it[keyFormatFallback] = settings.formatFallback
            it[keyWifiLock] = settings.wifiLock
            it[keyUserAgent] = settings.userAgent
            it[keyVideoOutput] = settings.videoOutput
            it[keyAggressive] = settings.aggressiveAntiFreeze
            it[keyMatchFrameRate] = settings.matchFrameRate
            it[keyTunneling] = settings.tunneling
            it[keyLiveFormat] = settings.liveStreamFormat
            it[keyShowStats] = settings.showStats
            it[keyDiagnostics] = settings.diagnostics
            it[keyLiveRewind] = settings.liveRewindEnabled
        }
    }

    // --- MODO (TV vs CINE/VOD+Series) ---

    val appMode: Flow<AppMode> = context.dataStore.data.map {
        // Matches by enum constant name. A missing value, an unknown string or a renamed constant
        // all fall back to TV.
        when (it[keyAppMode]) {
            AppMode.CINE_SERIES.name -> AppMode.CINE_SERIES
            AppMode.VALS.name -> AppMode.VALS
            else -> AppMode.TV
        }
    }

    suspend fun setAppMode(mode: AppMode) {
        context.dataStore.edit { it[keyAppMode] = mode.name }
    }

    // --- EPG ---

    val epgUrl: Flow<String> = context.dataStore.data.map { it[keyEpgUrl].orEmpty() }

    suspend fun setEpgUrl(url: String) {
        context.dataStore.edit { it[keyEpgUrl] = url }
    }

    // --- DVR (grabación) ---
    val dvrEnabled: Flow<Boolean> = context.dataStore.data.map { it[keyDvrEnabled] ?: false }
    // "internal" is the storage mode reported until setDvrStorage writes another value.
    val dvrStorage: Flow<String> = context.dataStore.data.map { it[keyDvrStorage] ?: "internal" }
    val dvrTreeUri: Flow<String> = context.dataStore.data.map { it[keyDvrTreeUri].orEmpty() }
    data class SmbConfig(val url: String, val user: String, val pass: String, val v1: Boolean)
    // The SMB password uses the same encrypted-first, legacy-fallback rule as the playlist
    // password, under the "smb_password" name.
    val smbConfig: Flow<SmbConfig> = context.dataStore.data.map {
        SmbConfig(
            it[keySmbUrl].orEmpty(), it[keySmbUser].orEmpty(),
            secrets?.getString("smb_password", null).orEmpty().ifEmpty { it[keySmbPass].orEmpty() }, it[keySmbV1] ?: false
        )
    }
    // Exposes the same stored flag as SmbConfig.v1, with the same false default, for callers that
    // only need that flag.
    val smbV1: Flow<Boolean> = context.dataStore.data.map { it[keySmbV1] ?: false }
    suspend fun setDvrEnabled(enabled: Boolean) { context.dataStore.edit { it[keyDvrEnabled] = enabled } }
    suspend fun setDvrStorage(mode: String) { context.dataStore.edit { it[keyDvrStorage] = mode } }
    suspend fun setDvrTreeUri(uri: String) { context.dataStore.edit { it[keyDvrTreeUri] = uri } }
    suspend fun setSmbConfig(url: String, user: String, pass: String, v1: Boolean) {
        // Mirrors updateConfig: the encrypted write happens first, and the plaintext key is kept
        // only when it failed.
        val secureOk = secretPut("smb_password", pass)
        context.dataStore.edit { s ->
            s[keySmbUrl] = url; s[keySmbUser] = user
            if (!secureOk) s[keySmbPass] = pass else s.remove(keySmbPass)
            s[keySmbV1] = v1 }
    }

    // --- último stack de crash ---
    val lastCrash: Flow<String> = context.dataStore.data.map { it[keyLastCrash].orEmpty() }
    suspend fun setLastCrash(text: String) {
        // An empty text removes the key instead of storing "", which lastCrash reads back the same
        // way.
        context.dataStore.edit { if (text.isEmpty()) it.remove(keyLastCrash) else it[keyLastCrash] = text }
    }

    // --- deporte ---
    val sportsHub: Flow<Boolean> = context.dataStore.data.map { it[keySportsHub] ?: false }
    suspend fun setSportsHub(on: Boolean) { context.dataStore.edit { it[keySportsHub] = on } }

    // --- Memoria de fuente ---
    /** Recuerda la fuente usada por usuario y la última URL M3U. */
    suspend fun rememberSource(user: String, m3uUrl: String) {
        context.dataStore.edit { s ->
            if (user.isNotBlank()) {
                // Una entrada por usuario: la más nueva sustituye a la anterior.
                s[keySourceMemory] = (s[keySourceMemory] ?: emptySet())
                    .filterNot { it.substringBefore('\u0001') == user }
                    .toSet() + "$user\u0001$m3uUrl"
            }
            if (m3uUrl.startsWith("http")) s[keySourceM3u] = m3uUrl
        }
    }

    suspend fun readSourceMemory(): Map<String, String> =
        (context.dataStore.data.first()[keySourceMemory] ?: emptySet()).mapNotNull {
            val i = it.indexOf('\u0001'); if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
        }.toMap()

    // --- MI LISTA: progreso de reproducción ---
    suspend fun readResumePoints(): Map<String, Long> =
        (context.dataStore.data.first()[keyResumePoints] ?: emptySet()).mapNotNull {
            // Splits at the last '|', so ids may themselves contain '|'. An entry without a
            // separator or with a non-numeric position is dropped, while "s12|45000" yields "s12"
            // mapped to 45000.
            val i = it.lastIndexOf('|'); val p = if (i > 0) it.substring(i + 1).toLongOrNull() else null
            p?.let { v -> it.substring(0, i) to v }
        }.toMap()

    suspend fun saveProgress(id: String, posMs: Long, durMs: Long) {
        // Any previous entry for the id is removed first. A new one is kept only when the position
        // is at least 10 s and either the duration is unknown (≤ 0) or the position is more than
        // 90 s before the end. With a 3,600,000 ms duration, 3,540,000 is not below 3,510,000, so
        // no resume point is stored, and 5,000 is dropped for being under 10 s.
        context.dataStore.edit { s ->
            val next = (s[keyResumePoints] ?: emptySet())
                .filterNot { it.substringBeforeLast('|') == id }.toMutableSet()
            // Cerca del final = visto entero: sin punto de reanudación
            if (posMs >= 10_000 && (durMs <= 0 || posMs < durMs - 90_000))
                next += "$id|$posMs"
            s[keyResumePoints] = next
        }
    }
}
