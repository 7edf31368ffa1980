/*
 * ThemeHelper maps a stored theme preference string to AppCompat's process-wide night mode and
 * reports whether the current configuration is dark. Both are static helpers with no state beyond
 * three preference keys.
 */
package com.quavitia.tools.file.share.application

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

class ThemeHelper {
    companion object {
        private const val LIGHT_THEME = "light"
        private const val DARK_THEME = "dark"
        private const val DEFAULT_THEME = "default"

        /**
         * Strings other than the three keys leave night mode unchanged. On API 29 and above
         * "default" follows the system, and below that it follows battery saver.
         */
        fun applyTheme(themePref: String) {
            when (themePref) {
                LIGHT_THEME -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                DARK_THEME -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                DEFAULT_THEME -> AppCompatDelegate.setDefaultNightMode(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    } else {
                        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                    }
                )
            }
        }

        fun isNightMode(context: Context): Boolean {
            // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_NO or
            // UI_MODE_NIGHT_UNDEFINED both give false.
            return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> true
                else -> false
            }
        }

    }

}
