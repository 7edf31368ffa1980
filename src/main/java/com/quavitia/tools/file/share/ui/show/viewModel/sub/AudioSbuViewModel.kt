/*
 * Loads the device's audio list once in the background and regroups it four ways (by mime
 * category, album, artist and folder), publishing each grouping through its own LiveData. All four
 * load calls await one shared Deferred, so the IO query is shared. A bit field records which
 * groupings have been published, and reLoadStatus clears it and starts a fresh query.
 */
package com.quavitia.tools.file.share.ui.show.viewModel.sub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.loader.media.AudioLoader
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AudioSbuViewModel(ctx: Application) : AndroidViewModel(ctx) {

    val audio4mime: MutableLiveData<List<BaseNode>> = MutableLiveData()

    val audio4album: MutableLiveData<List<BaseNode>> = MutableLiveData()

    val audio4artist: MutableLiveData<List<BaseNode>> = MutableLiveData()

    val audio4folder: MutableLiveData<List<BaseNode>> = MutableLiveData()

    // Bit flags: 1 = mime, 2 = album, 4 = artist, 8 = folder loaded
    private var loadFlags = 0

    private var audioDeferred: Deferred<List<AudioInfo>>? = null

    /**
     * Starts the IO query lazily on the first call; later callers await the same Deferred instead
     * of querying again, until reLoadStatus replaces it.
     */
    private suspend fun loadAudioList(): List<AudioInfo> {
        if (audioDeferred == null) {
            audioDeferred = viewModelScope.async(Dispatchers.IO) {
                AudioLoader.getAudioList(getApp())
            }
        }
        return audioDeferred?.await() ?: ArrayList()
    }

    fun isLoaded4mime(): Boolean {
        return loadFlags and 0b11 == 0b11
    }
    fun isLoading4mime(): Boolean {
        return loadFlags and 0b1 == 0b1
    }

    /**
     * Returns true when a load was launched and false once the album bit is set; a second call
     * made before the first finishes launches another load.
     */
    fun load4album(): Boolean {
        if (loadFlags and 0b10 == 0b10)
            return false
        viewModelScope.launch {
            // The launch runs on the main dispatcher of viewModelScope, so value can be assigned
            // directly; only the query itself runs on IO.
            audio4album.value = NodeLoader.expandAudio4Album(loadAudioList())
            loadFlags = loadFlags or 0b10
        }
        return true
    }

    fun load4artist(): Boolean {
        if (loadFlags and 0b100 == 0b100)
            return false

        viewModelScope.launch {
            audio4artist.value = NodeLoader.expandAudio4artist(loadAudioList())
            loadFlags = loadFlags or 0b100
        }

        return true
    }

    fun load4folder(): Boolean {
        if (loadFlags and 0b1000 == 0b1000) {
            return false
        }
        viewModelScope.launch {
            audio4folder.value = NodeLoader.expandAudio4Folder(loadAudioList())
            loadFlags = loadFlags or 0b1000
        }
        return true
    }

    fun load4mime(): Boolean {
        if (loadFlags and 0b1 == 0b1) {
            return false
        }
        viewModelScope.launch {
            // This grouping is titled with the localized audio label, unlike the other three.
            audio4mime.value = NodeLoader.categoryType(getApp().getString(R.string.audio_sm), loadAudioList())
            loadFlags = loadFlags or 0b1
        }
        return true
    }

    /**
     * Clearing the flags makes every later load call rebuild from the new query; a load still
     * awaiting the cancelled Deferred stops without publishing.
     */
    fun reLoadStatus() {
        logV("AudioSbuViewModel reLoadStatus ")
        this.loadFlags = 0
        this.audioDeferred?.cancel()
        this.audioDeferred = viewModelScope.async(Dispatchers.IO) {
            AudioLoader.getAudioList(getApp())
        }
    }
}
