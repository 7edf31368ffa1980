/*
 * Declares an empty singleton object with no members or state.
 */
package com.quavitia.tools.file.share.ui

object FragmentInitHelper
