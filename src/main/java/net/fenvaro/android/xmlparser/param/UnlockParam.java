/*
 * Holds the settings for the coin unlock dialog. The coin prices are fixed in the constructor. The
 * texts and image resources are optional and set through chained setters, so texts stay null and
 * images stay 0 until set.
 */
package net.fenvaro.android.xmlparser.param;

/**
 * What the coin dialog shows when it unlocks a feature instead of removing ads: texts, button
 * images (0 for the default) and the coin prices.
 */
public class UnlockParam {
    private String contentLine1;
    private String contentLine2;
    private String contentLine3;
    private String unlockButtonText;
    private String watchVideoButtonText;
    private int unlockButtonImageResources;
    private int watchVideoButtonImageResources;
    private int defaultCoin;
    private int saleCoin;

    /**
     * Only the two prices are required; for example, new UnlockParam(100,
     * 50).setContentLine1(a).setUnlockButtonText(b) sets two texts in one expression.
     */
    public UnlockParam(int defaultCoin, int saleCoin) {
        this.defaultCoin = defaultCoin;
        this.saleCoin = saleCoin;
    }

    public String getContentLine1() { return contentLine1; }
    /**
     * Each setter returns this, so calls can be chained.
     */
    public UnlockParam setContentLine1(String s) { contentLine1 = s; return this; }
    public String getContentLine2() { return contentLine2; }
    public UnlockParam setContentLine2(String s) { contentLine2 = s; return this; }
    public String getContentLine3() { return contentLine3; }
    public UnlockParam setContentLine3(String s) { contentLine3 = s; return this; }
    public String getUnlockButtonText() { return unlockButtonText; }
    public UnlockParam setUnlockButtonText(String s) { unlockButtonText = s; return this; }
    public String getWatchVideoButtonText() { return watchVideoButtonText; }
    public UnlockParam setWatchVideoButtonText(String s) { watchVideoButtonText = s; return this; }
    public int getUnlockButtonImageResources() { return unlockButtonImageResources; }
    public UnlockParam setUnlockButtonImageResources(int r) { unlockButtonImageResources = r; return this; }
    public int getWatchVideoButtonImageResources() { return watchVideoButtonImageResources; }
    public UnlockParam setWatchVideoButtonImageResources(int r) { watchVideoButtonImageResources = r; return this; }
    /**
     * The prices have no setters and cannot change after construction.
     */
    public int getDefaultCoin() { return defaultCoin; }
    public int getSaleCoin() { return saleCoin; }
}
