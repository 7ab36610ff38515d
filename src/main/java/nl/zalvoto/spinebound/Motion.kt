package nl.zalvoto.spinebound

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Spinebound's shared motion values: emphasized easing curves and animation durations in
 * milliseconds.
 */
object Motion {
  /** Emphasized enter: accelerate in, settle softly (M3 emphasized-decelerate). */
  val enter: CubicBezierEasing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

  /** Emphasized exit: depart with purpose, no drift (M3 emphasized-accelerate). */
  val exit: CubicBezierEasing = CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f)

  /** Small interactive state changes. */
  const val STATE = 120

  /** Component-level transitions. */
  const val COMPONENT = 220

  /** Whole-screen transitions. */
  const val SCREEN = 320

  /** A longer, multi-part moment. */
  const val MOMENT = 600
}
