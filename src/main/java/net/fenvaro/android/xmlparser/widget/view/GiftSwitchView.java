/*
 * Keeps a private copy of the gift list and a counter, and shows one icon at a time through
 * AsyncGiftImageLoader. A self-reposting Runnable advances the icon. Lifecycle events start it on
 * resume, stop it on pause and unregister the view on destroy, so bindToLifecycle must be called
 * before any rotation happens. setGifts can be called at any time and shows the first icon at
 * once.
 */
package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.android.xmlparser.AsyncGiftImageLoader;
import net.fenvaro.android.xmlparser.GiftEntity;
import net.fenvaro.android.xmlparser.PromotionSDK;

/**
 * The toolbar's gift icon: shows the gift apps' icons in turn, every few seconds while its
 * lifecycle is resumed.
 */
public class GiftSwitchView extends AppCompatImageView implements LifecycleEventObserver {
    private static final long SWITCH_INTERVAL_MS = 3000;

    private final List<GiftEntity> gifts = new ArrayList<>();
    private final AsyncGiftImageLoader imageLoader = new AsyncGiftImageLoader();
    private int index;
    private boolean running;
    /**
     * Posts itself again after each switch only while running is true, so clearing the flag and
     * removing callbacks in ON_PAUSE ends the chain.
     */
    private final Runnable switcher = new Runnable() {
        @Override
        public void run() {
            showNext();
            if (running) {
                postDelayed(this, SWITCH_INTERVAL_MS);
            }
        }
    };

    public GiftSwitchView(Context context) {
        super(context);
    }

    public GiftSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindToLifecycle(Lifecycle lifecycle) {
        // A LifecycleRegistry replays the events a lifecycle has already passed to each new
        // observer, so binding to a resumed lifecycle starts the rotation at once.
        lifecycle.addObserver(this);
    }

    public void setGifts(List<GiftEntity> list) {
        gifts.clear();
        gifts.addAll(list);
        index = 0;
        showNext();
    }

    private void showNext() {
        if (gifts.isEmpty()) {
            return;
        }
        // The counter grows without reset and is reduced modulo the list size: with 3 gifts,
        // counts 0, 1, 2 and 3 show gifts 0, 1, 2 and 0.
        GiftEntity gift = gifts.get(index++ % gifts.size());
        Bitmap bitmap = imageLoader.loadImage(PromotionSDK.DOWNLOAD_ICON_PATH, gift, (url, b) -> {
            if (b != null) setImageBitmap(b);
        });
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            // The guard keeps a second ON_RESUME from posting a second chain.
            if (!running) {
                running = true;
                postDelayed(switcher, SWITCH_INTERVAL_MS);
            }
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            running = false;
            removeCallbacks(switcher);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
        }
    }
}
