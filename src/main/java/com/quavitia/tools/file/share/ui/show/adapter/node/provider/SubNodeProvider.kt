/*
 * Base for the node providers: binding tags each item view with the value NodeAdapter.getMapId()
 * holds for the node, and clicks on the choose icons or the whole item toggle selection and report
 * the new state to AnimationAction. The subclasses shown that override these methods call super
 * first, so these steps come before their own.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.view.View

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeAdapter
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.NodeAction
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.weight.SelectIconView

abstract class SubNodeProvider(private val animationAction: AnimationAction) :
    BaseNodeProvider() {
    init {
        addChildClickViewIds(R.id.iv_choose_item_sub_, R.id.iv_choose_group_sub_, R.id.itemView)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        getAdapter()?.let {
            if (it is NodeAdapter) {
                // The tag is set only when the adapter is a NodeAdapter; with any other adapter or
                // none, the tag keeps whatever the reused view already held.
                helper.itemView.tag = it.getMapId().get(item)
            }
        }

    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        when (view.id) {
            R.id.iv_choose_item_sub_, R.id.iv_choose_group_sub_, R.id.itemView -> {
                if (data is NodeAction) {
                    // Selection is flipped before dealAnimation, so show carries the new state:
                    // selecting passes true and deselecting passes false.
                    data.changeSelect()
                    var list = data.getAnimationData()
                    if (list is DataNode) {
                        list = list.data
                    }
                    // view is null when the layout has no ivIcon. transferData is always passed as
                    // null.
                    val view = helper.getViewOrNull<SelectIconView>(R.id.ivIcon)
                    animationAction.dealAnimation(
                        show = data.isSelect(),
                        view = view,
                        transferData = null
                    )
                }
            }
        }
    }

}
