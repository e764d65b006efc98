package com.privera.android.free.hydrostone.resources;

public final class R
{
    private R() {
    }

    public static final class raw 
    {
        private raw() {
        }

        public static final int boing = 2131689472;
    }

    public static final class drawable 
    {
        private drawable() {
        }

        public static final int notify_icon_small = 2131165424;
    }

    public static final class xml 
    {
        private xml() {
        }

        public static final int network_security_config = 2131951617;
    }
}
