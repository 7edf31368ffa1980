/*
 * Holds one mutable top-level timestamp, set when this file's class first loads.
 */
@file:JvmName("BaseLocalFragmentKt")

package com.quavitia.tools.file.share.ui.show.fragment

var time = System.currentTimeMillis()
