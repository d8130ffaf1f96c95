package cz.com.belrinix.lab;

/**
 * Some general app config
 * RELEASE - real live version
 * DEBUG - development version
 */
public class AppConfig {
    public static boolean DEBUG;

    /**
     * Read when the class initialises, so setting DEBUG later does not change RELEASE.
     */
    public static final boolean RELEASE = !DEBUG;

    public static final boolean OWN_RESOURCES = false;

    /**
     * Skip validation for requested resource
     */
    public static final boolean SKIP_VALIDATION = DEBUG || OWN_RESOURCES;

    public static final boolean DISABLE_ANALYTICS = DEBUG;
}
