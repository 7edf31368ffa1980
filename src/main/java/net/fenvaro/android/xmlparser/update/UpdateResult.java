/*
 * Immutable holder for an update notice's message and an optional new package name.
 */
package net.fenvaro.android.xmlparser.update;

/** A pending update notice: its message and, when the app moved, the new package to install. */
public class UpdateResult {
    private final String message;
    private final String newPackageName;

    public UpdateResult(String message, String newPackageName) {
        this.message = message;
        this.newPackageName = newPackageName;
    }

    public String getMessage() {
        return message;
    }

    public String getNewPackageName() {
        return newPackageName;
    }
}
