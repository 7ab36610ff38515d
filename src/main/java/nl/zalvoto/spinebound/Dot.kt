package nl.zalvoto.spinebound

/**
 * Position, radius and alpha of one dot; private to this file.
 */
private class Dot(val x: Float, val y: Float, val r: Float, val alpha: Float)
