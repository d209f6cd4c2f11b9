/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.pelvovo.defender;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pelvovo.defender.permission.JPUSH_MESSAGE";
    }
}
