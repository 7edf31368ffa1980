package net.fenvaro.android.xmlparser;

/** One promoted app of the gift list. */
public class GiftEntity {
    private String packageName;
    private String title;
    private String iconUrl;
    private String appInfoKey;
    private String app_info;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /** Key of the description in the localized description table. */
    public String getAppInfoKey() {
        return appInfoKey;
    }

    public void setAppInfoKey(String appInfoKey) {
        this.appInfoKey = appInfoKey;
    }

    /** The default description. */
    public String getApp_info() {
        return app_info;
    }

    public void setApp_info(String app_info) {
        this.app_info = app_info;
    }
}
