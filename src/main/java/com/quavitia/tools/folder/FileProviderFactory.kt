/*
 * A base factory whose five provider getters all return null until a subclass overrides the ones
 * it supplies.
 */
package com.quavitia.tools.folder

abstract class FileProviderFactory<T> {
    open fun getImageProvider(): FolderFileProvider<T>? = null

    open fun getVideoProvider(): FolderFileProvider<T>? = null

    open fun getAudioProvider(): FolderFileProvider<T>? = null

    open fun getDocumentProvider(): FolderFileProvider<T>? = null

    open fun getApkProvider(): FolderFileProvider<T>? = null
}
