/*
 * A compile-time constant read through isEnabled, so every check of it takes the enabled branch.
 */
package core;

/**
 * The RC authentication feature: while it is on, streaming waits until the device accepts the
 * app. Nothing turns it off.
 */
public class FeatureSwitch {
    private static final boolean RC_AUTHENTICATION = true;

    public static boolean isEnabled() {
        return RC_AUTHENTICATION;
    }
}
