package nl.zalvoto.spinebound.shared

/**
 * A declared reference: [child] rows point through [column] at a parent. [restricts] tells
 * whether the reference restricts the parent.
 */
class Ref(val child: String, val column: String, val restricts: Boolean)
