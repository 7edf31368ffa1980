/*
 * Screen that shows the state of FTPServerService and starts or stops it, with the server's
 * address when it is running over Wi-Fi. onCreateView sets the Globals context if needed, builds
 * an ActHandler, binds the views and toolbar, draws the UI and registers the handler with
 * UiUpdater, where message 0 causes a redraw. While the fragment is resumed, Wi-Fi and
 * connectivity broadcasts also cause a redraw. updateUI reads all its state from
 * FTPServerService's static queries. The button only starts or stops the service and does not
 * redraw the screen itself.
 */
package com.quavitia.tools.file.share.ui.ftp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavitia.tools.file.share.R;
import com.quavitia.tools.file.share.ui.ftp.helper.Globals;
import com.quavitia.tools.file.share.ui.ftp.helper.UiUpdater;

import java.io.File;
import java.net.InetAddress;
import java.util.Objects;

public class FTPFragment extends Fragment {
    public Toolbar toolbar;

    private ImageView stateIcon;
    private RadioButton computerRadio;
    private TextView wifiSetHint;
    private View noWifiLayout;
    private TextView wifiSetLink;
    private RadioButton bottomBtnRadio;
    private RadioButton inputAddressRadio;
    private TextView addressText;
    private TextView copyAddressText;
    private TextView safeText;
    private Button stopOpenButton;

    /**
     * Recreated on every onCreateView, which unregisters the previous instance from UiUpdater
     * first.
     */
    private ActHandler actHandler;

    public FTPFragment() {
    }

    /**
     * Static accessors are used from the handler lambda and the receiver so they reach the
     * fragment through FTPFragment.this.
     */
    public static void refreshUi(FTPFragment f) {
        f.updateUI();
    }

    public static ActHandler getActHandler(FTPFragment f) {
        return f.actHandler;
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts redraw the screen only
     * while the fragment is resumed.
     */
    public BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            refreshUi(FTPFragment.this);
        }
    };

    @Nullable
    public Object extra;

    /**
     * Must run after initViews, because updateUI touches every bound view.
     */
    private void initUi() {
        updateUI();
        UiUpdater.registerClient(actHandler);
    }

    private void initHandler() {
        // Stops UiUpdater from keeping two clients for this fragment when the view is created
        // again.
        if (actHandler != null) {
            UiUpdater.unregisterClient(actHandler);
        }
        // The handler keeps only a weak reference to the current activity, so messages that arrive
        // after it finishes are dropped.
        actHandler = new ActHandler(getActivity(), msg -> {
            switch (msg.what) {
                case 0:
                    // Removing other queued 0s before redrawing turns a burst of update requests
                    // into a single redraw.
                    getActHandler(FTPFragment.this).removeMessages(0);
                    refreshUi(FTPFragment.this);
                    break;
                case 1:
                    getActHandler(FTPFragment.this).removeMessages(1);
                    break;
            }
        });
    }

    private void initViews(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        stateIcon = rootView.findViewById(R.id.iv_ftp_state);
        computerRadio = rootView.findViewById(R.id.rb_set_wifi_computer);
        wifiSetHint = rootView.findViewById(R.id.tv_wifi_set_hint);
        noWifiLayout = rootView.findViewById(R.id.layout_no_wifi);
        wifiSetLink = rootView.findViewById(R.id.tv_wifi_set_);
        bottomBtnRadio = rootView.findViewById(R.id.rb_click_bottom_btn);
        inputAddressRadio = rootView.findViewById(R.id.rb_input_address);
        addressText = rootView.findViewById(R.id.tv_address_ftp_);
        copyAddressText = rootView.findViewById(R.id.tv_copy_address_ftp_);
        safeText = rootView.findViewById(R.id.tv_ftp_safe_);
        stopOpenButton = rootView.findViewById(R.id.btn_ftp_stop_open_ftp);

        copyAddressText.setOnClickListener(this::copyAddress);
        wifiSetLink.setOnClickListener(this::openWifiSettings);
        stopOpenButton.setOnClickListener(this::toggleService);
    }

    /**
     * Copies whatever the address text holds, which updateUI fills only while the server runs with
     * a known IP. The toast is shown even if the clipboard service is null.
     */
    private void copyAddress(View v) {
        if (getActivity() == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Ftp Address", addressText.getText());

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(getActivity(), R.string.copy_succeed, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the system Wi-Fi settings only when Wi-Fi is off, which is also the only case where
     * this link's layout is visible.
     */
    private void openWifiSettings(View v) {
        if (!FTPServerService.isWifiEnabled()) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }

    }

    /**
     * Returns silently unless Wi-Fi is on and the external storage root is a directory. Starting
     * also requires mounted storage, while stopping does not. Globals' last error is cleared
     * before either action.
     */
    private void toggleService(View v) {
        if (!FTPServerService.isWifiEnabled()) {
            return;
        }
        Globals.setLastError(null);
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!folder.isDirectory()) {
            return;
        }
        Intent intent = new Intent(getActivity(), FTPServerService.class);
        if (!FTPServerService.isRunning()) {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return;
            }
            getActivity().startService(intent);
        } else {
            getActivity().stopService(intent);
        }

    }


    /**
     * Resets every indicator to the off state, then takes one of three paths. If Wi-Fi is off, it
     * shows the no-Wi-Fi layout and hides the button. If the server runs with a known IP, it shows
     * the address and the stop styling. Otherwise it shows the start styling.
     */
    private void updateUI() {
        boolean isWifiEnabled = FTPServerService.isWifiEnabled();
        computerRadio.setChecked(false);
        bottomBtnRadio.setChecked(false);
        inputAddressRadio.setChecked(false);
        addressText.setVisibility(View.INVISIBLE);
        copyAddressText.setVisibility(View.INVISIBLE);
        safeText.setVisibility(View.INVISIBLE);
        stateIcon.setImageResource(R.mipmap.ic_ftp_icon);
        if (!isWifiEnabled) {
            stopOpenButton.setVisibility(View.INVISIBLE);
            noWifiLayout.setVisibility(View.VISIBLE);
            return;
        }
        noWifiLayout.setVisibility(View.GONE);
        stopOpenButton.setVisibility(View.VISIBLE);
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo conInfo = wifiManager.getConnectionInfo();
        if (conInfo != null) {
            conInfo.getSSID();
        }

        // If the server is running but has no Wi-Fi address, the service is stopped here and the
        // code falls through to the start styling.
        boolean running = FTPServerService.isRunning();
        InetAddress address = FTPServerService.getWifiIp();
        if (running) {
            if (address != null) {
                String portInfo = new StringBuilder(":").append(FTPServerService.getPort()).toString();
                computerRadio.setChecked(true);
                bottomBtnRadio.setChecked(true);
                inputAddressRadio.setChecked(true);
                addressText.setVisibility(View.VISIBLE);
                copyAddressText.setVisibility(View.VISIBLE);
                safeText.setVisibility(View.VISIBLE);
                addressText.setText(new StringBuilder("ftp://")
                        .append(address.getHostAddress())
                        .append(FTPServerService.getPort() == 21 ? "" : portInfo).toString());
                stateIcon.setImageResource(R.mipmap.ic_ftp_icon_on);
                stopOpenButton.setBackgroundResource(R.drawable.btn_ftp_stop);
                stopOpenButton.setText(R.string.stopService);
                stopOpenButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.ftp_stop_border_color));
                // Returning here keeps the stop styling from being overwritten by the start
                // styling below.
                return;
            } else {
                Intent intent = new Intent(getActivity(), FTPServerService.class);
                getActivity().stopService(intent);
            }
        }
        stopOpenButton.setBackgroundResource(R.drawable.btn_ftp_open_it);
        stopOpenButton.setText(R.string.startService);
        stopOpenButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_title_main_));
    }


    public String getTitle() {
        return getString(R.string.connect_to_computer_sm);
    }

    /**
     * The navigation icon is set even when the host is not an AppCompatActivity. Only an
     * AppCompatActivity gets the toolbar as its action bar, with a title and an up arrow.
     */
    public void initToolBar(Toolbar toolbar) {
        FragmentActivity fragmentActivity = getActivity();
        toolbar.setNavigationIcon(R.mipmap.ic_back_tb_black_);

        if (!(fragmentActivity instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
        appCompatActivity.setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_back_tb_black_);
        toolbar.setTitle(getTitle());

        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onOptionsItemSelected to receive the home (up) item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_ftp_fragment, container, false);
        /*如果Globals中context为null则现在加载进去*/
        if (Globals.getContext() == null) {
            Application nonNull = getActivity().getApplication();
            // Throws NullPointerException with this message rather than storing a null context in
            // Globals.
            Objects.requireNonNull(nonNull, "Null context!?!?!?");
            Globals.setContext(nonNull);
        }

        // Order matters: the handler must exist before initUi registers it, and the views must be
        // bound before the toolbar setup and updateUI use them.
        initHandler();
        initViews(view);
        initToolBar(toolbar);
        initUi();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops UiUpdater from delivering messages to this fragment's handler once the fragment is
        // destroyed.
        UiUpdater.unregisterClient(actHandler);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Home calls onBackPressed and then falls through to the default, so the superclass
            // result is returned.
            case android.R.id.home:
                getActivity().onBackPressed();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume, so the receiver is registered exactly once per
        // resume.
        getActivity().unregisterReceiver(wifiStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Connectivity changes are included so the shown address refreshes when the network
        // changes, not only when Wi-Fi is switched on or off.
        wifiStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
    }
}
