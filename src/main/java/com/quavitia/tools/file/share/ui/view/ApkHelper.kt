/*
 * Declares an empty singleton object with no members.
 */
package com.quavitia.tools.file.share.ui.view

object ApkHelper
