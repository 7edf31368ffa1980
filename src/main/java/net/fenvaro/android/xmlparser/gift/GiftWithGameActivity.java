/*
 * Screen that calls PromotionSDK.setCheckedGift and then lists PromotionSDK.GetAppInfoList in a
 * three-column grid with titles. An empty-state view is shown only when that list is empty. A tap
 * opens the gift's package in the store with an encoded utm referrer.
 */
package net.fenvaro.android.xmlparser.gift;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.promotionsdk.R;

/** The gift screen: every promoted app in a grid; a tap opens it in the store. */
public class GiftWithGameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_with_game);
        PromotionSDK.setCheckedGift(this);
        findViewById(R.id.iv_gift_back).setOnClickListener(v -> finish());
        RecyclerView list = findViewById(R.id.rv_gift);
        View empty = findViewById(R.id.tv_gift_empty);
        // The grid is still set up when the list is empty; it just has no rows.
        empty.setVisibility(PromotionSDK.GetAppInfoList().isEmpty() ? View.VISIBLE : View.GONE);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        // Integer.MAX_VALUE removes the adapter's cap, so every app is shown.
        GiftRateAdapter adapter = new GiftRateAdapter(this, PromotionSDK.GetAppInfoList(), R.layout.item_exit_gift, Integer.MAX_VALUE, true);
        // The referrer string is already URL-encoded (%3D for =, %26 for &) because AppUtils
        // appends it to the query unchanged.
        adapter.setOnGiftRateItemOnClickListener(gift -> PromotionSDK.intentToMarket(this, gift.getPackageName(),
                "&referrer=utm_source%3Dacmeapps_gift_" + PromotionSDK.getDialogTypeParams() + "%26utm_medium%3Dclick_download"));
        list.setAdapter(adapter);
    }
}
