package nl.zalvoto.spinebound.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * The updater: checks for updates, remembers what it last learned, verifies downloads and
 * installs them through the system package installer.
 *
 * The decisions themselves are made by [UpdateRules]; this file fetches, persists the outcome,
 * verifies the download, and talks Android-specific installer APIs.
 */
object AppUpdater {

    /**
     * These names key stored data; renaming one drops what earlier checks saved.
     */
    private const val PREFS = "update"
    private const val LAST_CHECK = "lastCheck"
    private const val MANIFEST = "manifest"

    /** Set by a check when an update is on offer; cleared once the player answers it. */
    private const val PENDING = "offerPending"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** When the last check succeeded. */
    fun lastCheck(context: Context): Long = prefs(context).getLong(LAST_CHECK, 0L)

    fun installedVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /**
     * A never-recorded check reads as 0.
     */
    fun isStartupCheckDue(context: Context): Boolean =
        UpdateRules.isCheckDue(lastCheck(context), System.currentTimeMillis())

    /**
     * Fetches the manifest and reports what the player should be offered.
     *
     * If the fetch fails, the last manifest that was stored still decides; otherwise the failure
     * is returned as [Check.Failed].
     */
    suspend fun check(
        context: Context,
        manifestUrl: String = MANIFEST_URL,
    ): Check {
        return try {
            val raw = UpdateClient.fetchText(manifestUrl)
            val manifest = UpdateRules.parse(raw)
            val offered = offered(context, manifest)
            // The raw text is stored rather than the parsed manifest, so a later read parses it
            // again. The check time is only recorded here, after a successful fetch and parse, so
            // failed checks keep a startup check due.
            prefs(context).edit()
                .putLong(LAST_CHECK, System.currentTimeMillis())
                .putString(MANIFEST, raw)
                .putBoolean(PENDING, offered)
                .apply()
            if (offered) Check.Available(manifest) else Check.UpToDate
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Fallback when the fetch or parse fails: the stored manifest can still produce an
            // offer. A stored text that no longer parses counts as nothing stored.
            val remembered = prefs(context).getString(MANIFEST, null)
            val manifest = remembered?.let { runCatching { UpdateRules.parse(it) }.getOrNull() }
            // A stored manifest that offers nothing still reports Failed rather than UpToDate,
            // because this check learned nothing new.
            if (manifest != null && offered(context, manifest)) Check.Available(manifest) else Check.Failed(error)
        }
    }

    /** The last check's offer, if it already decided one and the player has not answered yet. */
    fun pendingOffer(context: Context): UpdateManifest? {
        val prefs = prefs(context)
        // The flag is read first, so an answered offer stays hidden even while its manifest
        // remains stored.
        if (!prefs.getBoolean(PENDING, false)) return null
        val remembered = prefs.getString(MANIFEST, null) ?: return null
        val manifest = runCatching { UpdateRules.parse(remembered) }.getOrNull() ?: return null
        // Re-decide against *now*: the installed version may have changed since the check.
        return manifest.takeIf { offered(context, it) }
    }

    /** Answered the dialog either way. */
    fun clearPending(context: Context) {
        prefs(context).edit().putBoolean(PENDING, false).apply()
    }

    private fun offered(context: Context, manifest: UpdateManifest): Boolean =
        UpdateRules.isOffered(
            m = manifest,
            installedCode = installedVersionCode(context),
            sdk = Build.VERSION.SDK_INT,
        )

    /** Whether this app may install packages itself. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** The system settings page that grants this, scoped to this app rather than the whole device. */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Downloads the update and checks it is a newer version of this app.
     *
     * The file is deleted again if it fails that check.
     */
    suspend fun download(
        context: Context,
        manifest: UpdateManifest,
        onProgress: (Int) -> Unit,
    ): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Earlier downloads are removed first.
        dir.listFiles()?.forEach { it.delete() }

        val apk = File(dir, "spinebound-${manifest.versionCode}.apk")
        UpdateClient.download(manifest, apk, onProgress)
        // Only a verified archive is returned; on any failure the file is removed before the error
        // propagates.
        try {
            verifyArchive(context, apk)
        } catch (error: Throwable) {
            apk.delete()
            throw error
        }
        return apk
    }

    private fun verifyArchive(context: Context, apk: File) {
        val archive =
            context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_META_DATA)
                ?: throw NotAnUpdate("The downloaded file is not a valid app package.")

        if (archive.packageName != context.packageName) {
            throw NotAnUpdate(
                "This update is for ${archive.packageName}, not this app (${context.packageName}).",
            )
        }
        val installed = installedVersionCode(context)
        // An equal version code is rejected too, so reinstalling the same build is never
        // attempted.
        if (archive.longVersionCode <= installed) {
            throw NotAnUpdate("The update is not newer than the installed version.")
        }
    }

    /**
     * Hands the archive to the system installer.
     *
     * A `PackageInstaller` session reports back through [UpdateInstallReceiver]. On failure the
     * session is abandoned and the error is rethrown; the archive is deleted either way.
     */
    fun install(
        context: Context,
        apk: File,
    ) {
        val installer = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    // Restricts the session to this app's package name.
                    setAppPackageName(context.packageName)
                    setSize(apk.length())
                    // Android 12+ may install without asking the player again, where the system allows it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }

        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("spinebound.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { source -> source.copyTo(out) }
                    // Flushes the written bytes to the session before commit, so the installer
                    // sees the whole file.
                    session.fsync(out)
                }

                val result =
                    Intent(context, UpdateInstallReceiver::class.java)
                        .setPackage(context.packageName)
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        result,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    ).intentSender,
                )
            }
        } catch (error: Throwable) {
            // Abandoning frees the session if writing or committing throws, so no half-written
            // session is left open.
            installer.abandonSession(sessionId)
            throw error
        } finally {
            // The bytes already live in the session by now, so the cached file can go whether the
            // install succeeds or fails.
            apk.delete()
        }
    }

    sealed interface Check {
        /** An update this device is offered. */
        data class Available(val manifest: UpdateManifest) : Check

        data object UpToDate : Check

        /** The manifest could not be fetched or read. */
        data class Failed(val error: Throwable) : Check
    }
}

/** Where installed copies fetch the update manifest from. */
const val MANIFEST_URL = "https://spinebound.example/update.json"
