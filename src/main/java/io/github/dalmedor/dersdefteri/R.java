package io.github.dalmedor.dersdefteri;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bildirim = 0x7f010000;
        public static int ikon = 0x7f010001;
        private drawable() {}
    }

    public static final class string {
        public static int ad = 0x7f020000;
        private string() {}
    }
}
