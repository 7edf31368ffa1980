/*
 * One callback whose type parameter lets each dialog choose its own result type.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

/** What a dialog hands back when the user chooses. */
public interface OnDialogResultListener<T> {
    void onDialogResult(T result);
}
