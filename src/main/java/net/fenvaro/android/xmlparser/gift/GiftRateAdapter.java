/*
 * RecyclerView adapter that binds a list of GiftEntity items into a caller-given layout. Each item
 * can have an icon, loaded through one shared AsyncGiftImageLoader, and a title. A tap on an item
 * goes to the optional listener with that gift. getItemCount caps the list at maxCount.
 */
package net.fenvaro.android.xmlparser.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fenvaro.android.xmlparser.AsyncGiftImageLoader;
import net.fenvaro.android.xmlparser.GiftEntity;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.promotionsdk.R;

/**
 * Grid of gift apps: icon and title per item (layout with iv_icon and tv_title). maxCount limits
 * how many are shown; showTitle false hides the titles.
 */
public class GiftRateAdapter extends RecyclerView.Adapter<GiftRateAdapter.Holder> {

    public interface OnGiftRateItemOnClickListener {
        void onItemClick(GiftEntity giftEntity);
    }

    private final Context context;
    private final List<GiftEntity> data;
    private final int layoutRes;
    private final int maxCount;
    private final boolean showTitle;
    /**
     * One loader per adapter, shared by all rows.
     */
    private final AsyncGiftImageLoader imageLoader = new AsyncGiftImageLoader();
    private OnGiftRateItemOnClickListener listener;

    public GiftRateAdapter(Context context, List<GiftEntity> data, int layoutRes, int maxCount, boolean showTitle) {
        this.context = context;
        this.data = data;
        this.layoutRes = layoutRes;
        this.maxCount = maxCount;
        this.showTitle = showTitle;
    }

    public void setOnGiftRateItemOnClickListener(OnGiftRateItemOnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the caller's layout; the holder looks up iv_icon and tv_title in it, and either
        // may be missing.
        return new Holder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        GiftEntity gift = data.get(position);
        // Title and icon are optional, because findViewById returns null when the layout lacks the
        // id.
        if (holder.title != null) {
            holder.title.setText(gift.getTitle());
            holder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        }
        if (holder.icon != null) {
            ImageView icon = holder.icon;
            // A non-null bitmap returned now is set at once; otherwise the callback sets one later
            // if a non-null bitmap arrives.
            Bitmap bitmap = imageLoader.loadImage(PromotionSDK.DOWNLOAD_ICON_PATH, gift, (url, b) -> {
                if (b != null) icon.setImageBitmap(b);
            });
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            }
        }
        // The lambda captures this bind's gift, so a recycled row reports the gift it was last
        // bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(gift);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With 10 gifts and maxCount 6 this gives 6; a null list gives 0, and Integer.MAX_VALUE
        // shows every gift.
        return data == null ? 0 : Math.min(data.size(), maxCount);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}
