package nl.zalvoto.spinebound

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Vigila arranques consecutivos que terminan en fallo; con demasiados
 * seguidos se arranca en safe mode (ver safeMode/CrashLoop en shared).
 */
internal class CrashGuard(context: Context) {
    private val prefs = context.getSharedPreferences("crash-guard", Context.MODE_PRIVATE)

    /**
     * Read before the crashes initializer overwrites the marker. True means the previous launch
     * never reached the 10 s reset.
     */
    private val markerSet: Boolean = prefs.getBoolean(STARTING, false)

    val crashes: Int = run {
        // El motivo de salida del proceso anterior ayuda a decidir si el
        // arranque previo falló.
        val previousCrash = markerSet && CrashLoop.previousStartCrashed(
            lastExitReason(context),
            prefs.getBoolean(FOREGROUND, false),
        )
        // Marca el arranque en curso y guarda el contador ya actualizado;
        // síncrono para que quede escrito aunque el proceso caiga justo después.
        CrashLoop.crashesBefore(previousCrash, prefs.getInt(CRASHES, 0)).also { now ->
            prefs.edit()
                .putBoolean(STARTING, true)
                .putBoolean(FOREGROUND, false)
                .putInt(CRASHES, now)
                .commit()
        }
    }

    val safeMode: Boolean = CrashLoop.isSafeMode(crashes)

    init {
        // Registra si la app llegó a estar en primer plano.
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    prefs.edit().putBoolean(FOREGROUND, true).apply()
                }

                override fun onActivityStopped(activity: Activity) {
                    prefs.edit().putBoolean(FOREGROUND, false).apply()
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            },
        )
        // Tras 10 s en pie el arranque cuenta como bueno: reseteo del contador.
        Handler(Looper.getMainLooper()).postDelayed({
            // Clearing the marker makes the next launch read markerSet as false, so that launch is
            // not judged as crashed.
            prefs.edit().putBoolean(STARTING, false).putInt(CRASHES, 0).apply()
        }, CrashLoop.UP_MS)
    }

    private fun lastExitReason(context: Context): Int? {
        // getHistoricalProcessExitReasons exists only from Android R. Null means the exit reason
        // is unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any failure also yields null instead of throwing from the constructor.
        return runCatching {
            // pid 0 covers all processes of the package, and maxNum 1 keeps only the most recent
            // record.
            manager.getHistoricalProcessExitReasons(context.packageName, 0, 1)
                .firstOrNull()?.reason
        }.getOrNull()
    }

    private companion object {
        const val STARTING = "starting"
        const val FOREGROUND = "foreground"
        const val CRASHES = "crashes"
    }
}
