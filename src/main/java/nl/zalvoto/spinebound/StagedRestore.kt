package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BackupCounts
import nl.zalvoto.spinebound.shared.BackupManifest

/** A restore staged from a backup: its manifest and its item counts. */
class StagedRestore(val manifest: BackupManifest, val counts: BackupCounts)
