package nl.zalvoto.spinebound.shared;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {}
}
