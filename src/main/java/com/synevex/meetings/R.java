package com.synevex.meetings;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int me_logo = 2130771968;
    }
}
