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

    /**
     * The server address setting: the system property "belrinix.server" when set (a run points it
     * at the stand-in lab server on this machine), else the address the caller names; always ends
     * with "/".
     */
    public static String serverUrl(String namedUrl) {
        String url = System.getProperty("belrinix.server", namedUrl);
        return url.endsWith("/") ? url : url + "/";
    }
}
