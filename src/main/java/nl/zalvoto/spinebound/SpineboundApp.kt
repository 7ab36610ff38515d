package nl.zalvoto.spinebound

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.room.Room
import androidx.work.Configuration
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.ActivitySource
import nl.zalvoto.spinebound.shared.BookLookup
import nl.zalvoto.spinebound.shared.CoverSearch
import nl.zalvoto.spinebound.shared.GoogleImagesConfig
import nl.zalvoto.spinebound.shared.Hardcover
import nl.zalvoto.spinebound.shared.ImportMatcher
import nl.zalvoto.spinebound.shared.Importer
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.RateLimiter
import nl.zalvoto.spinebound.shared.SearchResult
import nl.zalvoto.spinebound.shared.SeriesDetection
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.ShareResolver
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.fetchLabels
import nl.zalvoto.spinebound.shared.orElse
import nl.zalvoto.spinebound.shared.outsideUrl
import nl.zalvoto.spinebound.update.AppUpdater
import nl.zalvoto.spinebound.update.UpdateController
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Log tag. The preference keys below name values already stored on devices, so renaming one
 * orphans them.
 */
private const val TAG = "Spinebound"

/** Preference key: the series question has been asked. */
internal const val DONE_KEY = "askedSeries"

/** Preference key for the one-time placeholders pass. */
private const val PLACEHOLDERS_KEY = "placeholdersSb64"

/** Preference key for the one-time retry of empty fallbacks. */
private const val RETRY_EMPTY_KEY = "retryEmptySb52Fallbacks"

/** Cap for the Hardcover backfill. */
internal const val BACKFILL_HARDCOVER_CAP = 50

/** Matches an API `key=` query parameter so it can be masked. */
private val apiKeyParam = Regex("key=[^&]+")

/**
 * The application: creates the database, the library and every service the screens reach as
 * `app.…`, and at launch runs the crash guard, installs a pending restore, checks for an update and,
 * outside safe mode, runs the backfills before the household sync starts.
 */
class SpineboundApp : Application(), SingletonImageLoader.Factory, Configuration.Provider {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val settings by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }

    private val db: SpineboundDatabase by lazy {
        Room.databaseBuilder(this, Backup.DB_NAME, SpineboundDatabaseConstructor::initialize).buildSpinebound()
    }

    val library: Library by lazy {
        Library(
            db,
            ActivitySource.APP,
            null,
            { sync.status.value.let { !it.connected || it.boxsets } },
            { sync.status.value.let { !it.connected || it.shelfpos } },
        )
    }
    val covers: CoverStore by lazy { CoverStore(this) }
    val backup: Backup by lazy { Backup(this) { db } }
    val sync: HouseholdSync by lazy { HouseholdSync(this, { db }, library, covers, BackupWipe(this)::invoke) }
    val updates: UpdateController by lazy { UpdateController(this, MainScope()) }

    val homeCount: HomeCountSetting by lazy { HomeCountSetting(settings) }
    val scanMode: ScanModeSetting by lazy { ScanModeSetting(settings) }
    val shelfMode: ShelfModeSetting by lazy { ShelfModeSetting(settings) }
    val gapTitlePrefs: SharedPreferences by lazy { getSharedPreferences("gap-titles", Context.MODE_PRIVATE) }

    private val _safeMode = MutableStateFlow(false)
    val safeMode: StateFlow<Boolean> = _safeMode

    /** The activity currently on screen; a newer one retires it. */
    var mainActivity: MainActivity? = null

    /** Text shared into the app, until Navigation has opened it. */
    val sharedText = MutableStateFlow<String?>(null)

    /** The `spinebound://hardcover` callback of an OAuth sign-in, until Settings completes it. */
    val hardcoverCallback = MutableStateFlow<String?>(null)

    val hardcoverToken: HardcoverToken by lazy { HardcoverToken(this) }
    val hardcoverOAuth: HardcoverOAuth by lazy {
        HardcoverOAuth(BuildConfig.HARDCOVER_CLIENT_ID, HardcoverOAuthPost(this), OAuthTokensGetter(hardcoverToken), { hardcoverToken.save(it) })
    }
    private val hardcoverLimiter: RateLimiter by lazy {
        Hardcover.freePlanLimiter(hardcoverToken.getUsage(), hardcoverToken::setUsage)
    }
    val hardcover: Hardcover by lazy {
        Hardcover(HardcoverPost(this), HardcoverTokenGetter(hardcoverToken), hardcoverLimiter, HardcoverTokenRejecter(hardcoverToken), HardcoverRefresh(hardcoverOAuth))
    }

    /** The backfills' Hardcover: counted against their own budget. */
    private val countedHardcover: Hardcover by lazy {
        Hardcover(
            BudgetedHttpPost(getSharedPreferences("backfill", Context.MODE_PRIVATE), this),
            CountedTokenGetter(hardcoverToken),
            hardcoverLimiter,
            CountedTokenRejecter(hardcoverToken),
            HardcoverRefresh(hardcoverOAuth),
        )
    }
    val hardcoverSync: HardcoverReadingSync by lazy { HardcoverReadingSync(this, library, hardcover) }

    private val http: AppHttpGet by lazy { AppHttpGet(this) }
    private val openLibraryLimiter: RateLimiter by lazy { BookLookup.openLibraryLimiter() }
    private val googleBooksLimiter: RateLimiter by lazy { BookLookup.googleBooksLimiter() }

    private fun lookupWith(hardcover: Hardcover) = BookLookup(
        http,
        BuildConfig.GOOGLE_BOOKS_KEY,
        hardcover = hardcover.orElse(sync.serverHardcover),
        openLibraryLimiter = openLibraryLimiter,
        googleBooksLimiter = googleBooksLimiter,
        onHardcoverSeries = ShareSeriesRef(sync),
    )

    val lookup: BookLookup by lazy { lookupWith(hardcover) }
    val backfillLookup: BookLookup by lazy { lookupWith(countedHardcover) }
    val descriptionLookup: BookLookup by lazy { lookupWith(countedHardcover) }
    val coverSearch: CoverSearch by lazy {
        CoverSearch(
            http,
            BuildConfig.GOOGLE_BOOKS_KEY,
            openLibraryLimiter = openLibraryLimiter,
            googleBooksLimiter = googleBooksLimiter,
            hardcover = hardcover,
            googleImages = GoogleImagesConfig(BuildConfig.GOOGLE_CSE_KEY, BuildConfig.GOOGLE_CSE_CX).takeIf { it.key.isNotBlank() },
        )
    }
    val shareResolver: ShareResolver by lazy { ShareResolver(http, lookup, FollowRedirectsUrl(this)) }
    val importer: Importer by lazy { Importer(db) }
    val importMatcher: ImportMatcher by lazy { ImportMatcher(lookup) }

    /** WorkManager starts on first use with this configuration (the manifest has no startup provider). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Counted first, so a start that crashes anywhere below still counts.
        val guard = CrashGuard(this)
        _safeMode.value = guard.safeMode
        // A restore armed by the last run is installed before anything opens the database.
        backup.applyPending()
        if (AppUpdater.isStartupCheckDue(this)) updates.check(manual = false)
        if (!guard.safeMode) startWork()
    }

    /**
     * Called only where a host emulates the process (Robolectric, this app's host here, ends each test's
     * app with it): the app's background work ends with it instead of running on into the next app, and
     * Coil's one image loader, which holds this app, is let go.
     */
    @OptIn(DelicateCoilApi::class)
    override fun onTerminate() {
        scope.cancel()
        sync.close()
        SingletonImageLoader.reset()
        super.onTerminate()
    }

    /** Leaves safe mode and starts what it held back. */
    fun leaveSafeMode() {
        if (!_safeMode.value) return
        _safeMode.value = false
        startWork()
    }

    /** The backfills first, then the household sync (which waits for them five seconds at most). */
    private fun startWork() {
        val backfills = scope.launch { runBackfills() }
        sync.start(backfills)
    }

    private suspend fun runBackfills() {
        if (!settings.getBoolean(PLACEHOLDERS_KEY, false)) {
            library.removeLegacyPlaceholders()
            settings.edit().putBoolean(PLACEHOLDERS_KEY, true).apply()
        }
        val retryEmpty = !settings.getBoolean(RETRY_EMPTY_KEY, false)
        // The genre pass goes first; one that fails or stops early (a source out of reach) keeps the retry for the next start.
        val genres = runCatching { GenreBackfill(this, retryEmpty)() }.onFailure { Log.w(TAG, "Backfill failed", it) }
        val passes = listOf(EditionBackfill(this)::invoke, DescriptionBackfill(this), GapTitleBackfill(this))
        for (pass in passes) {
            runCatching { pass() }.onFailure { Log.w(TAG, "Backfill failed", it) }
        }
        if (retryEmpty && genres.getOrNull()?.complete == true) settings.edit().putBoolean(RETRY_EMPTY_KEY, true).apply()
    }

    /** One HTTP request off the main thread; the response body, or an [HttpStatusException]. */
    suspend fun request(method: String, url: String, headers: Map<String, String>, body: String?): String =
        withContext(Dispatchers.IO) {
            try {
                HttpRequest(url, method, headers, body).execute()
            } catch (e: Exception) {
                Log.i(TAG, "$method ${url.replace(apiKeyParam, "key=…")} failed: $e")
                throw e
            }
        }

    /** Where a short share link leads; the link itself when it can't be followed. */
    suspend fun followRedirects(url: String): String = nl.zalvoto.spinebound.followRedirects(url) ?: url

    /** Searches the online catalogues. */
    suspend fun searchOnline(query: String): SearchResult = lookup.searchOnline(query)

    suspend fun search(query: String): SearchResult = searchOnline(query)

    /** The series Hardcover gives a work. */
    suspend fun hardcoverSeriesHints(work: Work): List<SeriesHint> = hardcoverSeriesHints(hardcover, work)

    /** Takes a work's original title (and missing authors) from Hardcover; whether anything was found. */
    suspend fun refreshFromHardcover(workId: String): Boolean = refreshFromHardcover(library, hardcover, workId)

    /** Asks the lookup again for a work's shelf labels and stores them; false when a source can't be reached. */
    suspend fun refreshLabels(workId: String): Boolean {
        val work = library.work(workId) ?: return false
        library.saveLabels(workId, fetchLabels(work, lookup) ?: return false)
        return true
    }

    /** The labels refresh the book's labels screen runs. */
    suspend fun syncLabels(workId: String): Boolean = refreshLabels(workId)

    /** Detects series for the works without one, with Hardcover's hints while it is connected. */
    suspend fun detectSeries(): SeriesDetection = library.detectSeries(SeriesHintDetector(this).takeIf { hardcover.connected })

    /** Covers come through OkHttp: sync-server covers with their bearer, Open Library paced. */
    override fun newImageLoader(context: PlatformContext): ImageLoader {
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(this))
            .addInterceptor(OpenLibraryCoverInterceptor(openLibraryLimiter))
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder().url(outsideUrl(chain.request().url.toString())).build())
            })
            .build()
        return ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { client })) }
            .build()
    }
}
