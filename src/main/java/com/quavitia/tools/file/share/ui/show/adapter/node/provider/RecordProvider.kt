/*
 * Renders transfer-record rows: the peer's icon and name, the transfer date, a direction hint and
 * an expand arrow. Deleting is handed to the dealDeleteRecord callback supplied by the owner,
 * while a tap on the user-info area expands or collapses the node through the adapter. Both click
 * ids are registered in init so onChildClick receives them, after the base selection handling has
 * run.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.helper.date2String
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction

class RecordProvider(
    animationAction: AnimationAction,
    var dealDeleteRecord: (record: Record) -> Unit,
    override val itemViewType: Int = NodeLoader.ITEM_RECORD_NODE,
    override val layoutId: Int = R.layout.item_sub_record_layout_sm
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.iv_record_delete_sub)
        addChildClickViewIds(R.id.cl_record_user_info_)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        if (item is RecordNode) {
            // getViewOrNull lets layouts without this ImageView skip the icon instead of throwing.
            helper.getViewOrNull<ImageView>(R.id.iv_transfer_hear_sub_)?.let {
                item.record.user.showIcon(it)
            }
            // action 0 marks a received transfer
            (if (item.record.action == 0) {
                R.string.hint_receive_from_sf
            } else {
                // Any non-zero action takes this branch; a versionCode of 9 picks hint_send_to_sf,
                // while 8 or below picks hint_send__sf.
                if (ShareG.versionCode > 8L) R.string.hint_send_to_sf else R.string.hint_send__sf
            }).let {
                helper.setText(R.id.tv_origin_record_sf, it)
            }
            helper.setImageResource(
                R.id.iv_record_state_expand_sf, if (item.isExpanded) {
                    R.mipmap.ic_recent_down
                } else {
                    R.mipmap.ic_recent_up
                }
            )
            helper.setText(R.id.tv_transfer_date_sub_, date2String(item.record.transferDate))
            helper.setText(R.id.tv_transfer_title_sub_, item.record.user.name)
        }
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            R.id.iv_record_delete_sub -> {
                if (data is RecordNode) {
                    dealDeleteRecord(data.record)
                }
            }

            R.id.cl_record_user_info_ -> {
                if (data is BaseExpandNode) {
                    // Toggles from the current state; if getAdapter() returns null, the click does
                    // nothing.
                    if (data.isExpanded) {
                        getAdapter()?.collapse(position, false)
                    } else {
                        getAdapter()?.expand(position, false)
                    }
                }
            }
        }

    }


}
