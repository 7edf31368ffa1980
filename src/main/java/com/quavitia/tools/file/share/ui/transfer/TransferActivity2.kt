/*
 * Runs a file-transfer screen over a Wi-Fi P2P link and sends the files chosen in MediaRepository.
 * onCreate calls its steps in a fixed order: the view model reads the intent, the layout is
 * inflated, empty and content views are toggled, send and receive listeners are set on WifiP2PApi,
 * and the selected files are sent unless this side is the server. On scoped storage, files are
 * first copied or streamed into cacheDir/image_cache, so that WifiP2PApi.sendFiles is given plain
 * File objects; several methods here share that folder. While resumed, a coroutine rewrites the
 * progress views every 500 ms.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.fenvaro.p2plib.wifi.FileExploreCallback
import com.fenvaro.p2plib.wifi.PeersSendDown
import com.fenvaro.p2plib.wifi.WifiP2PApi
import com.quavitia.tools.file.share.data.MediaFile
import com.quavitia.tools.file.share.helper.FileHelper
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.qrscanconn.model.QRCodeShare

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.buffer
import okio.source

import databinding.TransferBinding
import document.UriDocument
import repository.MediaRepository
import viewmodel.TransferViewModel

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Also receives the FileExploreCallback events; of these, only onConnectResult does work beyond
 * the base call.
 */
class TransferActivity2 : BaseManageActivity(), FileExploreCallback {
    override fun onWifiEnabled(enabled: Boolean) {
    }

    override fun onDiscoveryChanged(discovering: Boolean) {
    }

    override fun onGroupChanged(formed: Boolean) {
    }

    override fun onStateChanged(active: Boolean) {
    }

    override fun onServerStarted(flag: Boolean, msg: String) {
        super.onServerStarted(flag, msg)
    }

    override fun onQRCodeShared(share: QRCodeShare, p1: Boolean) {
        super.onQRCodeShared(share, p1)
    }

    override fun onClientConnected(flag: Boolean, msg: String) {
        super.onClientConnected(flag, msg)
    }

    override fun onConnectResult(flag: Boolean, msg: String) {
        super.onConnectResult(flag, msg)
        // The view model handles the result before the message from the callback is toasted.
        viewModel.handleConnectResult(this)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Set in setupLayout; updateEmptyState and showProgress read it, so they must run after
     * setupLayout or the lateinit access throws.
     */
    lateinit var binding: TransferBinding

    /**
     * Deletes only the regular files directly inside image_cache and leaves subfolders with their
     * contents; if the folder is missing, nothing happens.
     */
    fun clearImageCaches(activity: Activity) {
        val imageCachePath = Paths.get(activity.cacheDir.toString(), "image_cache")
        if (Files.exists(imageCachePath) && Files.isDirectory(imageCachePath)) {
            Files.list(imageCachePath).forEach {
                if (!Files.isDirectory(it)) {
                    Files.delete(it)
                }
            }
        }
    }

    /**
     * Copies into image_cache under the source name and overwrites a file of the same name. It
     * does not create the folder, so any failure, including a missing folder, is printed and null
     * is returned.
     */
    fun copyToCache(file: File, context: Context): File? {
        val destinationPath = (context.cacheDir.absolutePath + File.separator + "image_cache")
        val destinationFile = File(destinationPath, file.name)
        try {
            file.inputStream().use { input ->
                destinationFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            return destinationFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Creates the folder if needed, then creates or reuses a file named after displayName and
     * fills it from mediaUri through okio. Any Throwable gives null.
     */
    fun cacheMediaFile(mediaFile: MediaFile): File? {
        val cacheDir = File(cacheDir, "image_cache").apply { if (!exists()) mkdirs() }

        return try {
            val cacheFile = File(cacheDir, mediaFile.displayName)
            if (!cacheFile.exists()) {
                cacheFile.createNewFile()
            }

            // With no mediaUri, the file is returned as it stands, empty if it was just created.
            val uri = mediaFile.mediaUri ?: return cacheFile

            // The sink is opened before the input, so earlier content is replaced; if
            // openInputStream returns null, the file is left empty.
            FileSystem.SYSTEM.sink(cacheFile.toOkioPath()).buffer().use { sink ->
                mediaFile.mediaUri.toString()
                mediaFile.fileUri.toString()
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    inputStream.source().buffer().use { source ->
                        sink.writeAll(source)
                    }
                }
            }

            cacheFile
        } catch (e: Throwable) {
            "${e.toString()}"
            null
        }
    }

    /**
     * Builds a File from the path part of the URI that UriDocument resolves. A null document or a
     * null path throws NullPointerException.
     */
    fun uriToFile(context: Context, uri: Uri): File {
        val documentFile = UriDocument.fromUri(context, uri)
        val filePath = documentFile!!.uri.path
        return File(filePath!!)
    }

    override fun finish() {
        super.finish()
        // The view model is released after the base finish runs.
        viewModel.release()
    }

    /**
     * An empty selection shows emptyLayout and hides contentLayout; one or more files does the
     * reverse.
     */
    fun updateEmptyState() {
        val list = MediaRepository.selectedFiles()
        binding.contentLayout.visibility = if (list.size == 0) View.GONE else View.VISIBLE
        binding.emptyLayout.visibility = if (list.size == 0) View.VISIBLE else View.GONE
    }

    /**
     * Installs one send listener and one receive listener on WifiP2PApi; where an override calls
     * super, handling passes to the interface's default.
     */
    fun registerCallbacks() {
        WifiP2PApi.setTransferSendListener(object : PeersSendDown.TransferSendListener {
            override fun onFileStarted(file: FileExploreFile) {
                super.onFileStarted(file)
                TAG
                file.toString()
            }

            override fun onStatusChanged(msg: String) {
                super.onStatusChanged(msg)
                TAG
            }

            override fun onProgress(file: FileExploreFile, progress: Long) {
                super.onProgress(file, progress)
                TAG
            }

            override fun onError(msg: String) {
                super.onError(msg)
                TAG
            }

            override fun onStarted() {
                TAG
            }

            override fun onCompleted() {
                TAG
            }

            override fun onStopped() {
                TAG
            }

            override fun onCanceled() {
                TAG
            }
        })

        WifiP2PApi.setTransferReceiveListener(object : PeersSendDown.TransferReceiveListener {
            override fun onFileStarted(file: FileExploreFile) {
                super.onFileStarted(file)
                TAG
            }

            override fun onStatusChanged(msg: String) {
                super.onStatusChanged(msg)
                TAG
            }

            override fun onProgress(file: FileExploreFile, progress: Long) {
                super.onProgress(file, progress)
                TAG
            }

            override fun onError(msg: String) {
                super.onError(msg)
                TAG
            }

            override fun onStarted() {
                TAG
            }

            override fun onCompleted() {
                TAG
            }

            override fun onStopped() {
                TAG
            }

            override fun onCanceled() {
                TAG
            }
        })
    }

    fun setupLayout() {
        binding = TransferBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    /**
     * Runs only when the view model is not the server. Example on scoped storage: a photo with a
     * mediaUri is streamed into image_cache/displayName; a PDF without one but with a fileUri is
     * copied there from external storage.
     */
    fun sendSelectedFiles() {
        if (!viewModel.isServer) {
            val list = MediaRepository.selectedFiles()
            val files = mutableListOf<File>()
            // The cache is cleared before any copying, so this call does not delete the new
            // copies; it is cleared only if at least one entry has a mediaUri.
            if (FileHelper.isScopedStorage() && list.any { it.mediaUri != null }) {
                clearImageCaches(this)
            }
            for (mediaFile in list) {
                if (FileHelper.isScopedStorage()) {
                    // relativePath and displayName are joined without a separator, so relativePath
                    // must end in one: "Download/" + "a.pdf" gives <root>/Download/a.pdf.
                    var filePath =
                        Environment.getExternalStorageDirectory().absolutePath + File.separator + mediaFile.relativePath + mediaFile.displayName
                    val file = File(filePath)
                    file.path
                    file.isFile
                    if (mediaFile.mediaUri != null) {
                        val tag = PeersSendDown.getTag()
                        cacheMediaFile(mediaFile)?.apply {
                            path
                            files.add(this)
                        }
                    } else {
                        // A non-media entry with a fileUri is copied into image_cache. Media
                        // entries without a mediaUri, and entries without a fileUri, are left out
                        // of the send list. An existing target of the same name is overwritten.
                        if (!FileHelper.isMediaType(mediaFile.mimeType) && mediaFile.fileUri != null) {
                            val uri =
                                File(cacheDir, "image_cache").apply { if (!exists()) mkdirs() }
                            // Kotlin's copyTo throws NoSuchFileException when the source is
                            // absent, and this method does not catch it.
                            val copyFile = file.copyTo(File(uri, file.name), overwrite = true)
                            files.add(copyFile)
                        }
                    }
                } else {
                    // Without scoped storage, the entry's own path is sent and nothing is copied;
                    // this local name shadows the loop variable.
                    val mediaFile = File(mediaFile.path)
                    mediaFile.path
                    mediaFile.isFile
                    files.add(mediaFile)
                }
            }
            // The list may be empty if no entry gave a file.
            WifiP2PApi.sendFiles(this, viewModel.isServer, files)
        }
    }

    fun handleIntent() {
        viewModel.parseIntent(intent)
    }

    /**
     * handleIntent runs before sendSelectedFiles reads viewModel.isServer, and setupLayout runs
     * before any binding access.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent()
        setupLayout()
        updateEmptyState()
        registerCallbacks()
        sendSelectedFiles()
        viewModel.start(this)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume.
        showProgress()
    }

    @SuppressLint("SetTextI18n")
    fun showProgress() {
        // launchWhenResumed suspends the block while the screen is not resumed; delay is the point
        // where cancellation stops the loop.
        lifecycleScope.launchWhenResumed {
            while (isActive) {
                // Fixed values are written on each pass.
                binding.progressBar.progress = 50
                binding.speedText.text = "100kbs/m"
                binding.progressText.text = "10m/20m"
                delay(500)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Created on first access, in handleIntent, and scoped to this activity through
     * ViewModelProvider.
     */
    val viewModel: TransferViewModel by lazy {
        ViewModelProvider(this).get(TransferViewModel::class.java)
    }

    private val TAG = "TransferActivity2"

    companion object {
        @JvmStatic
        fun launch(context: Context, isServer: Boolean) {
            val intent = Intent(context, TransferActivity2::class.java)
            intent.putExtra("IS_SERVER", isServer)
            context.startActivity(intent)
        }
    }
}
