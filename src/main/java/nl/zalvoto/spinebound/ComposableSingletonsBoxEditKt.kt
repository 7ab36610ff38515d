package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Plain labels with no receiver, for text-field label slots.
 */
internal val `lambda1137232200`: @Composable (() -> Unit) = { Text("Title") }

internal val `lambda-653135233`: @Composable (() -> Unit) = { Text("ISBN") }

internal val `lambda1633926097`: @Composable (() -> Unit) = { Text("Not a valid ISBN") }
