package nl.zalvoto.spinebound.shared

/** Sync protocol version this client speaks. */
const val PROTOCOL = 1

/** Header carrying the client version on sync calls. */
const val CLIENT_VERSION_HEADER = "X-Spinebound-Version"

/**
 * A group code as the user typed or sees it, canonicalized: letters and digits only, uppercase,
 * and the visually ambiguous 0/O and 1/L/I collapsed the same way.
 */
fun normalizeCode(code: String): String =
    code.uppercase().filter(Char::isLetterOrDigit)
        .replace('I', '1').replace('L', '1').replace('O', '0')

/**
 * Ops only the owner may perform: any MemberMerge op, and deleting a Member.
 */
fun SyncOp.ownerOnly(): Boolean =
    table == "MemberMerge" || (table == "Member" && kind == OpKind.DELETE)
