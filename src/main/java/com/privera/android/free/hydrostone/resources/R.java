package com.privera.android.free.hydrostone.resources;

public final class R {
    private R() {
    } // prevent instantiation

    public static final class string {
        public static final int app_name = 2131755035;

        private string() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131951617;

        private xml() {
        }
    }

    public static final class raw {
        public static final int boing = 2131689472;

        private raw() {
        }
    }

    public static final class drawable {
        public static final int notify_icon_small = 2131165421;

        private drawable() {
        }
    }
}
