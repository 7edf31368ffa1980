/*
 * Supplies only a view type and the gray_4 layout for its rows; binding and click handling come
 * entirely from SubNodeProvider.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction

class Gray4Provider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_GRAY_4_NODE,
    override val layoutId: Int = R.layout.item_gray_4_layout_sm
) : SubNodeProvider(animationAction)
