package com.galtetix.town;

/** Permissions for using Google Cloud Messaging */

/** Wrapper class for AndroidManifest permissions. */
public final class Manifest {
    /**
     * Manifest's inner permission class.
     */
    public static final class permission {
        /**
         * Value must match the permission name declared in the manifest, or the lookup fails.
         */
        public static final String C2D_MESSAGE = "com.galtetix.town.permission.C2D_MESSAGE";
    }
}
