package com.galtetix.town.resources;

/** Wrapper class for resource IDs of strings, integers and drawables.
 */
public final class R {

    /**
     * R's inner integer class.
     */

    public static final class integer {
        public static final int google_play_services_version = 2131230723;
    }

    /**
     * R's inner drawable class.
     */

    public static final class drawable {
        public static final int small_icon = 2131099812;
    }

    /**
     * R's inner string class.
     */

    public static final class string {
        public static final int app_name = 2131361824;
    }


}
