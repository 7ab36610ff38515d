@file:JvmName("SyncClientKt")

package nl.zalvoto.spinebound

/**
 * This compile-time constant is inlined into callers, so changing it requires recompiling them.
 */
const val DEFAULT_SERVER = "https://spinebound.example"
