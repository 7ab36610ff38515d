@file:JvmName("AppUpdaterKt")

package nl.zalvoto.spinebound.update

/** Where installed copies fetch the update manifest from. */
const val MANIFEST_URL = "https://spinebound.example/update.json"
