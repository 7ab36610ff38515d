package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Member

// Orders the current member before everyone else.
class SelfFirstComparator(private val me: Member) : Comparator<Member> {
    /**
     * The arguments are swapped: if first is me, compareValues(false, true) < 0, so it sorts
     * first. Every other pair ties at 0.
     */
    override fun compare(first: Member, second: Member): Int =
        compareValues(second.id == me.id, first.id == me.id)
}
