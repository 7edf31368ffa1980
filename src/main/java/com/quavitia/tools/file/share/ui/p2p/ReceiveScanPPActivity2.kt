/*
 * Receive-side screen for a peer-to-peer file transfer. On creation it resets WifiP2PApi,
 * refreshes the local address, starts discovery through the view model, and then builds the
 * toolbar, banner ad, storage bar, head image and QR code. Two FileExploreCallback objects report
 * back. The discovery callback opens FileTransportActivity as host on onConnectSuccess, and the QR
 * callback does the same on onQrCodeShared. Both then finish this activity. The scan animation
 * follows resume and pause, and leaving through back stops both discovery and the server.
 */
package com.quavitia.tools.file.share.ui.p2p

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.fenvaro.p2plib.wifi.FileExploreCallback
import com.fenvaro.p2plib.wifi.PeersConnect
import com.fenvaro.p2plib.wifi.WifiP2PApi
import com.fenvaro.p2plib.wifi.WifiUtils
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.dialog.WifiDialog
import com.quavitia.tools.file.share.filetransport.FileTransportActivity
import com.quavitia.tools.file.share.helper.DispatcherProvider
import com.quavitia.tools.file.share.helper.HeadImageHelper
import com.quavitia.tools.file.share.helper.StorageHelper
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.ui.p2p.viewmodel.ReceiveScanPPViewModel
import com.quavitia.tools.file.share.util.ImageLoader
import com.almero.tfiletransporter.transferproto.qrscanconn.model.QRCodeShare
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ads.AdsManager
import databinding.ActivityReceiveScanBinding

class ReceiveScanPPActivity2 : BaseManageActivity() {

    lateinit var binding: ActivityReceiveScanBinding
    /**
     * ViewModelProvider scoped to this activity returns the same view model instance across
     * configuration changes; lazy defers the lookup until first use.
     */
    private val viewModel: ReceiveScanPPViewModel by lazy {
        ViewModelProvider(this)[ReceiveScanPPViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Release and the address refresh run before initData, so discovery starts on a reset P2P
        // layer with a current local address.
        WifiP2PApi.release()
        WifiP2PApi.updateLocalAddress()
        // The binding must be inflated before setupViews and setWidgetListener, because both read
        // the lateinit binding, which throws if read before assignment.
        initViewBinding()
        initData()
        setupViews()
        setWidgetListener()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so the scan animation runs only while the screen is in the
        // foreground.
        binding.scanAnim.start()
    }

    override fun onPause() {
        super.onPause()
        binding.scanAnim.stop()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The toolbar navigation icon also routes here, so both ways out stop discovery and the
        // server after the superclass handles the back press.
        viewModel.stopDiscovery()
        viewModel.stopServer()
    }

    private fun initViewBinding() {
        binding = ActivityReceiveScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    private fun setupViews() {
        val toolbar = binding.titleBar.toolbar
        setupToolbar(toolbar, R.string.title_receive_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)

        setupWindow()
        val adLayout = binding.receiveAdTCSm
        AdsManager.loadBanner(this, adLayout) // 展示广告

        setHead()

        // Storage info
        val (total, available, used) = StorageHelper.getStorageInfo()
        // Builds the label from the available string plus two formatted sizes; for example, 12 GB
        // free of 64 GB appends "12 GB/64 GB".
        val availableText = resources.getString(R.string.available) +
                Formatter.formatFileSize(this, available) + "/" +
                Formatter.formatFileSize(this, total)
        binding.tvAvailable.text = availableText
        // Dividing as float keeps the fraction; for example, 16 GB used of 64 GB gives 16/64*100 =
        // 25, where integer division would give 0.
        binding.progressBar.progress = (used.toFloat() / total * 100).toInt()
        binding.tvUsed.text = StorageHelper.usageLabel()

        loadQrCode()
    }

    private fun setWidgetListener() {
        binding.titleBar.toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        binding.connectButton.setOnClickListener { onConnectClick(it) }
    }

    private fun onNavigationClick(view: View) {
        this.onBackPressed()
    }

    private fun onConnectClick(view: View) {
        // When Wi-Fi is off, the dialog action does nothing while the FTP server is running.
        // Otherwise it opens the connectivity settings panel on Android Q and later, where apps
        // can no longer switch Wi-Fi directly, and sets isWifiEnabled on older versions.
        if (!WifiUtils.isWifiEnabled(this)) {
            WifiDialog.create(this) {
                if (!FTPServerService.isRunning()) {
                    val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                        startActivity(intent)
                    } else {
                        wifiManager.isWifiEnabled = true
                    }
                }
            }.show()
        } else {
            updateWifiStatus()
        }
    }

    private fun updateWifiStatus() {
        // Swaps the content and placeholder states; the QR container becomes INVISIBLE rather than
        // GONE, so it keeps its layout space while the tip is shown.
        if (WifiUtils.isWifiEnabled(this)) {
            binding.stateView.showContent()
            binding.scanAnim.start()
            binding.wifiTip.visibility = View.GONE
            binding.qrContainer.visibility = View.VISIBLE
        } else {
            binding.stateView.showPlaceholder()
            binding.scanAnim.stop()
            binding.qrContainer.visibility = View.INVISIBLE
            binding.wifiTip.visibility = View.VISIBLE
        }
    }

    private fun initData() {
        viewModel.startDiscovery(
            this,
            object : FileExploreCallback {
                override fun onResult(isConnected: Boolean, msg: String) {
                    super.onResult(isConnected, msg)
                    Toast.makeText(this@ReceiveScanPPActivity2, msg, Toast.LENGTH_SHORT).show()
                }

                // The toast is posted through lifecycleScope on the main dispatcher, while opening
                // the transfer screen and finishing run directly in the callback.
                override fun onConnectSuccess(isSender: Boolean) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        Toast.makeText(this@ReceiveScanPPActivity2, "success", Toast.LENGTH_SHORT).show()
                    }
                    openTransferActivity()
                    finish()
                }

                override fun onError(isConnected: Boolean, msg: String) {
                    super.onError(isConnected, msg)
                    Toast.makeText(this@ReceiveScanPPActivity2, msg, Toast.LENGTH_SHORT).show()
                }

                // Connecting, disconnect and search-stopped events are ignored on this screen.
                override fun onConnecting(isConnected: Boolean) {
                }

                override fun onDisconnected(isConnected: Boolean) {
                }

                override fun onInfo(isConnected: Boolean, message: String) {
                    super.onInfo(isConnected, message)
                }

                override fun onQrCodeShared(qrCodeShare: QRCodeShare, isConnected: Boolean) {
                    super.onQrCodeShared(qrCodeShare, isConnected)
                }

                override fun onSearchStopped(isConnected: Boolean) {
                }
            }
        )
    }

    /**
     * The receiver opens the transfer screen as host; the addresses and device name are read from
     * PeersConnect at the moment this runs.
     */
    private fun openTransferActivity() {
        startActivity(
            FileTransportActivity.newIntent(
                context = this,
                localAddress = PeersConnect.localAddress,
                remoteAddress = PeersConnect.remoteAddress,
                remoteDeviceName = PeersConnect.remoteDeviceName,
                isHost = true,
            )
        )
    }

    private fun setHead() {
        // The bitmap is decoded on the background dispatcher and applied back on the lifecycle
        // scope; a null bitmap leaves both head views unchanged.
        lifecycleScope.launchWhenCreated {
            val bmp = withContext(DispatcherProvider.backgroundDispatcher) {
                HeadImageHelper.loadHeadBitmap(applicationContext)
            }
            if (bmp != null) {
                // A custom head is set as-is on both views; otherwise ImageLoader draws it at each
                // view's current width and height with the true flag.
                if (HeadImageHelper.hasCustomHead(applicationContext)) {
                    binding.ivHearReceiveSm.setImageBitmap(bmp)
                    binding.ivHearReceiveSmRetry.setImageBitmap(bmp)
                } else {
                    ImageLoader.loadInto(
                        applicationContext,
                        bmp,
                        binding.ivHearReceiveSm,
                        binding.ivHearReceiveSm.width,
                        binding.ivHearReceiveSm.height,
                        true
                    )
                    ImageLoader.loadInto(
                        applicationContext,
                        bmp,
                        binding.ivHearReceiveSmRetry,
                        binding.ivHearReceiveSmRetry.width,
                        binding.ivHearReceiveSmRetry.height,
                        true
                    )
                }
            }
        }
    }

    private fun loadQrCode() {
        // The QR image is drawn into ivQrCodePSm. Only onQrCodeShared leads anywhere: it opens the
        // transfer screen as host and closes this one. onResult and onError are not overridden
        // here, so they use the interface's own behaviour.
        viewModel.loadQrCode(this, binding.ivQrCodePSm, callback = object :
            FileExploreCallback {
            override fun onQrCodeShared(qRCodeShare: QRCodeShare, isConnected: Boolean) {
                super.onQrCodeShared(qRCodeShare, isConnected)
                openTransferActivity()
                finish()
            }

            override fun onConnectSuccess(isSender: Boolean) {
            }

            override fun onConnecting(isConnected: Boolean) {
            }

            override fun onDisconnected(isConnected: Boolean) {
            }

            override fun onSearchStopped(isConnected: Boolean) {
            }
        })
    }
}
