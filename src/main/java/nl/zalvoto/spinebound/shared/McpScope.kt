/*
 * Two access levels a key can carry: read only, or read and write.
 */
package nl.zalvoto.spinebound.shared

enum class McpScope { READ, READ_WRITE }
