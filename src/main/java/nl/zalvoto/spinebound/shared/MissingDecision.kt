/*
 * A fixed set of three decision values: OWNER, READ_FLAG and TAG.
 */
package nl.zalvoto.spinebound.shared

enum class MissingDecision { OWNER, READ_FLAG, TAG }
