/*
 * Loads the media-store rows that a FolderNode lists for one folder and turns them into items of
 * type T. Five providers, set together by setFileProviderFactory, each supply a projection and a
 * row converter for one kind: images, videos, audio, documents or APKs. loadFolderF2 runs the five
 * kind loaders in a fixed order into one list, then resets the node's notify flag. A kind is
 * skipped when its provider is null, its id list is empty or its query fails.
 */
package com.quavitia.tools.folder

import android.annotation.SuppressLint
import android.app.Application
import android.provider.MediaStore
import com.quavitia.tools.action.kt.action.closeQuietly

class FolderFileLoader<T>(val ctx: Application) {
    /**
     * Each provider stays null until setFileProviderFactory runs, and a null provider makes its
     * loader return without querying.
     */
    private var videoProvider: FolderFileProvider<out T>? = null
    private var apkProvider: FolderFileProvider<out T>? = null
    private var audioProvider: FolderFileProvider<out T>? = null
    private var imageProvider: FolderFileProvider<out T>? = null
    private var documentProvider: FolderFileProvider<out T>? = null

    /**
     * Results are appended in this call order (images, videos, audio, documents, APKs), so items
     * of one kind stay together in the list.
     */
    private fun loadAllTypes(list: MutableList<T>, node: FolderNode) {
        loadImageFiles(list, node)
        loadVideoFiles(list, node)
        loadAudioFiles(list, node)
        loadDocumentFiles(list, node)
        loadApkFiles(list, node)
    }

    @SuppressLint("Recycle")
    private fun loadApkFiles(list: MutableList<T>, node: FolderNode) {
        // The id string is spliced as-is into an SQL IN clause, so it must already be a
        // comma-separated id list; for example 3,7 becomes _id in (3,7).
        val idStr = node.queryApkAtId()
        // With no ids there is nothing to fetch, so the query is not run.
        if (idStr.isEmpty()) return
        val v = apkProvider ?: return
        // queryTry yields null when the query throws, and then ?.let skips the block, so this kind
        // adds nothing.
        ctx.contentResolver.queryTry(
            MediaStore.Files.getContentUri("external"),
            v.getProjection(),
            "_id in ($idStr)",
            arrayOf(),
            "",
        )?.let { cursor ->
            val mutableList = mutableListOf<T>()
            // Rows are first gathered in a local list and appended to the caller's list after the
            // cursor is closed; rows converted before an exception are still appended.
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A null result from change drops that row without stopping the loop.
                        v.change(cursor, MediaStore.Files.getContentUri("external"))
                            ?.let { mutableList.add(it) }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Closing in finally releases the cursor whether conversion finishes or throws.
                cursor.closeQuietly()
            }
            list.addAll(mutableList)
        }
    }

    @SuppressLint("Recycle")
    private fun loadAudioFiles(list: MutableList<T>, node: FolderNode) {
        val idStr = node.queryAudioAtId()
        if (idStr.isEmpty()) return
        val v = audioProvider ?: return
        ctx.contentResolver.queryTry(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            v.getProjection(),
            "_id in ($idStr)",
            arrayOf(),
            "",
        )?.let { cursor ->
            val mutableList = mutableListOf<T>()
            try {
                if (cursor.moveToFirst()) {
                    do {
                        v.change(cursor, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                            ?.let { mutableList.add(it) }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor.closeQuietly()
            }
            list.addAll(mutableList)
        }
    }

    @SuppressLint("Recycle")
    private fun loadDocumentFiles(list: MutableList<T>, node: FolderNode) {
        // Documents come from the node's other-id list and are looked up in the general files
        // collection, the same collection the APK loader uses.
        val idStr = node.queryOtherAtId()
        if (idStr.isEmpty()) return
        val v = documentProvider ?: return
        ctx.contentResolver.queryTry(
            MediaStore.Files.getContentUri("external"),
            v.getProjection(),
            "_id in ($idStr)",
            arrayOf(),
            "",
        )?.let { cursor ->
            val mutableList = mutableListOf<T>()
            try {
                if (cursor.moveToFirst()) {
                    do {
                        v.change(cursor, MediaStore.Files.getContentUri("external"))
                            ?.let { mutableList.add(it) }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor.closeQuietly()
            }
            list.addAll(mutableList)
        }
    }

    @SuppressLint("Recycle")
    private fun loadImageFiles(list: MutableList<T>, node: FolderNode) {
        val idStr = node.queryImageAtId()
        if (idStr.isEmpty()) return
        val v = imageProvider ?: return

        ctx.contentResolver.queryTry(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            v.getProjection(),
            "_id in ($idStr)",
            arrayOf(),
            "",
        )?.let { cursor ->
            try {
                // moveToFirst is false for an empty cursor, so no row is converted and nothing is
                // added.
                if (cursor.moveToFirst()) {
                    do {
                        // Converted images go straight into the caller's list instead of through a
                        // local list.
                        v.change(cursor, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            ?.let { list.add(it) }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor.closeQuietly()
            }
        }
    }

    @SuppressLint("Recycle")
    private fun loadVideoFiles(list: MutableList<T>, node: FolderNode) {
        val idStr = node.queryVideoAtId()
        if (idStr.isEmpty()) return
        val v = videoProvider ?: return
        ctx.contentResolver.queryTry(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            v.getProjection(),
            "_id in ($idStr)",
            arrayOf(),
            "",
        )?.let { cursor ->
            val mutableList = mutableListOf<T>()
            try {
                if (cursor.moveToFirst()) {
                    do {
                        v.change(cursor, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                            ?.let { mutableList.add(it) }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor.closeQuietly()
            }
            list.addAll(mutableList)
        }
    }

    fun loadFolderF(nowFolderNode: FolderNode): Pair<FolderNode, List<T>> {
        // Pairing the node with its items lets callers tell which folder a result belongs to.
        return nowFolderNode to loadFolderF2(nowFolderNode)
    }

    fun loadFolderF2(nowFolderNode: FolderNode): List<T> {
        mutableListOf<T>().also { list ->
            loadAllTypes(list, nowFolderNode)
            // This runs only after all five kinds are loaded: the node's notify flag is cleared,
            // then verifyNotify is called on it.
            nowFolderNode.isNotifying = false
            nowFolderNode.verifyNotify()
        }.let { list ->
            return list.toMutableList()
        }
    }

    companion object {
        /**
         * The new loader has no providers, so setFileProviderFactory must be called before any
         * load returns items.
         */
        fun <T> createIt(ctx: Application): FolderFileLoader<T> {
            return FolderFileLoader<T>(ctx)
        }
    }

    /**
     * Each call overwrites all five providers from the given factory, so a later factory fully
     * replaces an earlier one.
     */
    fun setFileProviderFactory(fileProviderFactory: FileProviderFactory<T>) {
        videoProvider = fileProviderFactory.getVideoProvider()
        apkProvider = fileProviderFactory.getApkProvider()
        audioProvider = fileProviderFactory.getAudioProvider()
        imageProvider = fileProviderFactory.getImageProvider()
        documentProvider = fileProviderFactory.getDocumentProvider()
    }
}
