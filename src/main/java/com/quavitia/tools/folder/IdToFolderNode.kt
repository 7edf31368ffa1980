/*
 * Holds four private sorted maps from integer ids to folder nodes, one each for video, audio,
 * image and apk.
 */
package com.quavitia.tools.folder

import java.util.TreeMap

object IdToFolderNode {
    private val videoIdMap: TreeMap<Int, FolderNode> = TreeMap()
    private val audioIdMap: TreeMap<Int, FolderNode> = TreeMap()
    private val imageIdMap: TreeMap<Int, FolderNode> = TreeMap()
    private val apkIdMap: TreeMap<Int, FolderNode> = TreeMap()
}
