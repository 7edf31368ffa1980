/*
 * Gives one entry point over the folder tree and its file loading. Folder lookup, URI inserts and
 * tree access go to the root loader, and item loading goes to the file loader. Constructing it
 * starts the dispatch right away. setFileFactory must run before loads return any items.
 */
package com.quavitia.tools.folder

import android.app.Application
import android.net.Uri
import java.util.LinkedList

class FolderGlobal<T> (
    private val ctx: Application,
    private val rootLoader: FolderRootLoader = FolderRootLoader.getInstance(ctx),
    private val fileLoader: FolderFileLoader<T> = FolderFileLoader.createIt(ctx),
    private val dispatch: FolderDispatch = FolderDispatch(ctx,rootLoader),
){
    init {
        dispatch.initDispatch()
    }

    fun dealInsertUri(uri: Uri){
        rootLoader.insertUri(uri)
    }

    fun findFolderNode4Name(
        folderName: String,
        blur: Boolean = true,
    ): List<FolderNode>{
        // Breadth-first search that starts at the root's children; a matching node is collected
        // and its children are not searched further. With blur true the match is a case-sensitive
        // substring test, so cam matches webcam but not Camera; with blur false only equal names
        // match.
        mutableListOf<FolderNode>().apply {
            LinkedList<FolderNode>().run {
                addAll(rootTree.childList4Map)

                while (isNotEmpty()){
                    pollFirst()?.let { node ->
                        if((blur && node.folderName.contains(folderName)) || node.folderName == folderName){
                            this@apply.add(node)
                        }else{
                            addAll(node.childList4Map)
                        }
                    }
                }
            }
            return this
        }
    }

    fun findFolderNode4Path(
        path: String,
        needCreate: Boolean = false,
    ): FolderNode{
        // needCreate is passed on to the root loader, which decides what happens when the path is
        // missing.
        return rootLoader.findFolder4Path(rootTree, path, needCreate)
    }

    fun getFileListener():FileContentListener {
        return rootLoader.fileContentListener
    }

    val rootTree: FolderNode
        get() {
            return rootLoader.rootTree
        }

    fun loadFolder(node: FolderNode? = null): Pair<FolderNode, List<T>> {
        // A null node means the root folder is loaded.
        val fn = node?:rootLoader.rootTree
        return fileLoader.loadFolderF(fn)
    }

    fun isLoadAll(): Boolean {
        return rootLoader.isLoadAll()
    }

    fun loadFolder2(node: FolderNode? = null): List<T> {
        val fn = node?:rootLoader.rootTree
        return fileLoader.loadFolderF2(fn)
    }

    fun openFileContentListener(){
        rootLoader.fileContentListener.isListenIt(true)
    }

    fun setFileFactory(fileProviderFactory: FileProviderFactory<T>){
        fileLoader.setFileProviderFactory(fileProviderFactory)
    }
}
