package nl.zalvoto.spinebound;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int night = 2131034192;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165298;
    }

    public static final class font {
        private font() {}
        public static int dm_sans = 2131230720;
        public static int fraunces = 2131230721;
    }

    public static final class style {
        private style() {}
        public static int Theme_Spinebound = 2131624206;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
