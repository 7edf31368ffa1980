/*
 * Binds a list row that hosts an ad banner. On each bind it looks up the FrameLayout container in
 * the row and, when one is present, hands it to the createAdaptiveBanner extension. No node data
 * is read, so every banner row renders the same way.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.widget.FrameLayout
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.promotion.kt.createAdaptiveBanner

class BannerProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = 0,
    override val layoutId: Int = R.layout.item_banner_fl_sm
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.cl_category__sm_)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        helper.getViewOrNull<FrameLayout>(R.id.fl_ads_google_sm)?.let { adContainerView ->
            adContainerView.createAdaptiveBanner()
        }
    }
}
