package app.obnotor;

/**
 * Fixed resource IDs kept as mutable statics so they can be reassigned at runtime; the numbers
 * must match the app's generated resources or lookups show the wrong text.
 */
public abstract class ResourceIds {
    public static int dialogTitleResId = 2131755067;
    public static int dialogMessageResId = 2131755069;
    
    public static int okButtonResId = 2131755078;
    public static int cancelButtonResId = 2131755079;
    public static int retryButtonResId = 2131755080;
    public static int closeButtonResId = 2131755081;
    
    public static int loadingTextResId = 2131755088;
    public static int errorTextResId = 2131755089;
    
    // メッセージ
    public static int networkErrorResId = 2131755121;
    public static int authErrorResId = 2131755122;
    public static int dataErrorResId = 2131755123;
    public static int timeoutResId = 2131755124;
    public static int areaChangedResId = 2131755159;
    public static int areaOutResId = 2131755160;
    
    public static int premiumResId = 2131755161;
    public static int loginResId = 2131755162;
    public static int logoutResId = 2131755163;
}
