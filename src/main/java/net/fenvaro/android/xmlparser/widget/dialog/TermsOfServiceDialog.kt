/*
 * Shows a terms-of-service dialog that the user cannot dismiss without choosing, with an optional
 * icon. The icon resource id is passed through fragment arguments: createInstance stores it,
 * onCreate reads it back (-1 means none), and onViewCreated loads it with rounded corners through
 * Glide. Clicks on the clause, exit and agree views go to onClick, which forwards them to the
 * hosting activity. The activity must implement TermsOfServiceCallback, or onClick ignores the
 * click.
 */
package net.fenvaro.android.xmlparser.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.annotation.DrawableRes as ResId
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import net.fenvaro.android.xmlparser.PromotionSDK as PromotionHelper
import net.fenvaro.android.xmlparser.utils.ViewUtils
import net.fenvaro.promotionsdk.R

class TermsOfServiceDialog : DialogFragment(), View.OnClickListener {
    // -1 means no icon was supplied
    private var iconResId: Int = -1

    companion object {
        const val TAG = "TermsOfServiceDialog"
        const val ARG_ICON = "arg_icon"

        @JvmStatic
        fun createInstance(@ResId iconResId: Int) = TermsOfServiceDialog().apply {
            setCancelable(false)
            arguments = Bundle().also {
                it.putInt(ARG_ICON, iconResId)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.term_of_service_clause_text_view -> {
                if (requireActivity() is TermsOfServiceCallback) {
                    (requireActivity() as TermsOfServiceCallback).onClauseClicked()
                }
            }
            R.id.exit_text_view -> {
                if (requireActivity() is TermsOfServiceCallback) {
                    // The dialog is dismissed before the callback runs. The state-loss variant
                    // avoids an IllegalStateException if the activity has already saved its state.
                    dismissAllowingStateLoss()
                    (requireActivity() as TermsOfServiceCallback).onExit()
                }
            }
            R.id.agree_text_view -> {
                if (requireActivity() is TermsOfServiceCallback) {
                    // PromotionHelper.saveTermsAgreed runs before onAgree, so the agreement is
                    // recorded before the activity reacts.
                    dismissAllowingStateLoss()
                    // Remember that the user accepted the terms
                    PromotionHelper.saveTermsAgreed(requireContext())
                    (requireActivity() as TermsOfServiceCallback).onAgree()
                }
            }
        }
    }

    interface TermsOfServiceCallback {
        fun onAgree()
        fun onExit()
        fun onClauseClicked()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key also yields -1, and null arguments leave the field at -1.
            iconResId = it.getInt(ARG_ICON, -1)
        }
        setStyle(STYLE_NORMAL, R.style.Promotion_TermsOfServiceDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.also {
            // This works together with setCancelable(false), so taps outside the dialog don't
            // close it either. dialog is null when the fragment is embedded rather than shown as a
            // dialog.
            it.setCanceledOnTouchOutside(false)
        }
        return inflater.inflate(R.layout.layout_dialog_term_of_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val clauseTextView = view.findViewById<AppCompatTextView>(R.id.term_of_service_clause_text_view)
        val exitTextView = view.findViewById<AppCompatTextView>(R.id.exit_text_view)
        val agreeTextView = view.findViewById<AppCompatTextView>(R.id.agree_text_view)
        val iconImageView = view.findViewById<AppCompatImageView>(R.id.term_of_service_icon_image_view)
        // With no icon, nothing is loaded and the layout's own image stays.
        if (iconResId != -1) {
            Glide.with(requireContext())
                .load(iconResId)
                .transform(
                    RoundedCorners(resources.getDimensionPixelOffset(R.dimen.promotion_term_of_service_icon_round_corner))
                ).into(iconImageView)
        }
        ViewUtils.applyClickListener(clauseTextView, this)
        exitTextView.setOnClickListener(this)
        agreeTextView.setOnClickListener(this)
    }
}
