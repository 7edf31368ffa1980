/*
 * Supplies only the loading view type and layout; binding and click handling are inherited
 * unchanged from SubNodeProvider, so binding only sets the item view tag.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction

class LoadingProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_LOADING_NODE,
    override val layoutId: Int = R.layout.item_loading_layout_sm

) : SubNodeProvider(animationAction) {


}
