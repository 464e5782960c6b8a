package zenbeza.puzzle.match3.free.android.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int network_security_config = 2132082689;

        private xml() {
        }
    }
}
