package nl.zalvoto.spinebound

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Two haptic signatures for scan outcomes.
 *
 * - [success] — a single short pulse.
 * - [reject]  — a double-pulse, distinct from success.
 *
 * Vibration uses the alarm usage on every API level.
 */
class ScanVibration(context: Context) {
  /**
   * This is null when the service is unavailable, and vibrate then returns early.
   */
  private val vibrator: Vibrator? =
    context.getSystemService(Vibrator::class.java)

  /** Single short pulse at full amplitude. */
  fun success() {
    // This buzzes for 120 ms at amplitude 255, the maximum VibrationEffect accepts.
    val effect = VibrationEffect.createOneShot(120, 255)
    vibrate(effect)
  }

  /**
   * Two short pulses with a gap — different from success's single pulse.
   */
  fun reject() {
    // timings:  0ms gap,  60ms buzz, 80ms gap, 60ms buzz; -1 = no repeat
    val effect = VibrationEffect.createWaveform(
      longArrayOf(0, 60, 80, 60),
      -1,
    )
    vibrate(effect)
  }

  /**
   * The AudioAttributes overload used below API 33 is deprecated.
   */
  @Suppress("DEPRECATION")
  private fun vibrate(effect: VibrationEffect) {
    // With no vibrator service or hardware, both signals become a silent no-op.
    val v = vibrator ?: return
    if (!v.hasVibrator()) return
    // The VibrationAttributes overload needs API 33.
    if (Build.VERSION.SDK_INT >= 33) {
      v.vibrate(
        effect,
        VibrationAttributes.Builder()
          .setUsage(VibrationAttributes.USAGE_ALARM)
          .build(),
      )
    } else {
      // Before API 33 the usage is passed via AudioAttributes.
      v.vibrate(
        effect,
        android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_ALARM)
          .build(),
      )
    }
  }
}
