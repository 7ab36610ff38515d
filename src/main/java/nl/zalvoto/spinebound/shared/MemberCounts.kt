package nl.zalvoto.spinebound.shared

/** Hoeveel boeken / leesbeurten / verlangens / notities een lid heeft. */
data class MemberCounts(val memberId: String, val books: Int, val readings: Int, val wishes: Int, val notes: Int)
