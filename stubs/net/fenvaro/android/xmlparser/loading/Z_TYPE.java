/*
 * Stand-in for the ZLoadingDialog library (not served by any registry here): the loading styles
 * by name; every style is drawn as a plain spinner.
 */
package net.fenvaro.android.xmlparser.loading;

public enum Z_TYPE {
    CIRCLE, CIRCLE_CLOCK, STAR_LOADING, LEAF_ROTATE, DOUBLE_CIRCLE, PAC_MAN, ELASTIC_BALL,
    INFECTION_BALL, INTERTWINE, TEXT, SEARCH_PATH, ROTATE_CIRCLE, SINGLE_CIRCLE, SNAKE_CIRCLE,
    STAIRS_PATH, MUSIC_PATH, STAIRS_RECT, CHART_RECT
}
