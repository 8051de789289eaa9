package app.browser;

public class AppConfig {

    // Js interface name
    public static String jsInterfaceName = "_remote_android_";

    // Change the URL depending on the environment
    public static boolean useDemoUrl = false;
    public static String baseUrl = "https://remote-dev.example";
    public static String domain = "customer.example" ;

    // Settings for the appended/overridden user-agent strings.
    public static boolean appendUserAgent = true;
    public static boolean overrideUserAgent = false;
    public static String userAgentSuffix = "AndroidApp";

    // Add a user-agent (only used when "overrideUserAgent" is enabled, change to any string you like)
    public static String userAgent = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile Safari/537.36";

    // The number of pixels to offset the webview when animating.
    public static int slideOffset = 2200;

    // At what percentage of loading progress the content is shown again, while waiting for the new page.
    public static int progressThreshold = 65;

    // Usually you don't want to allow mixed content - i.e. HTTPS hosting content over HTTP. Change to true if you do.
    public static boolean mixedContentAllowed = true;

}
