/*
 * Shows one grouping of images in a page nested under a GalleryFragment, choosing the grouping
 * from the "type" argument that newFragment stores: 0 uses the date variant and 1 the folder
 * variant. It has no view model of its own. It walks up the parent-fragment chain to the nearest
 * GalleryFragment and reads that fragment's mImageSubViewModel, so pages under the same gallery
 * share one model. onViewCreated attaches adapterDataS to the matching data, and lazyLoad asks the
 * shared model to load once the LocalActivity reports storage.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.fragment.GalleryFragment

class ImageSubFragment : NodeSubFragment() {
    companion object {
        var TAG = "ImageSubFragment"
        fun newFragment(type: Int): Fragment {
            val fragment = ImageSubFragment()
            fragment.arguments = Bundle().apply {
                putInt("type", type)
            }
            return fragment
        }
    }

    private val type by lazy { arguments?.getInt("type") ?: 0 }

    override fun lazyLoad() {
        super.lazyLoad()
        // If the host is not a LocalActivity the method returns at once, and hasStorage must be
        // true before any load is asked for.
        if (((activity as? LocalActivity) ?: return).hasStorage()) {
            var fragment: Fragment? = this
            // Climbs parentFragment until a GalleryFragment is found; with no such ancestor the
            // loop ends at null and nothing loads.
            while (fragment != null) {
                (fragment as? GalleryFragment)?.let { galleryFragment ->
                    val result = when (type) {
                        0 -> galleryFragment.mImageSubViewModel.load4date()
                        1 -> galleryFragment.mImageSubViewModel.load4folder()
                        else -> false
                    }
                    // The progress bar is shown only on a true result; false, which includes every
                    // type other than 0 or 1, leaves it alone.
                    if (result) {
                        setProgressBar(result)
                    }
                    // Returns from lazyLoad itself, not just the let block, so only the nearest
                    // GalleryFragment is used.
                    return
                }
                fragment = fragment.parentFragment
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var fragment: Fragment? = this
        while (fragment != null) {
            (fragment as? GalleryFragment)?.let { galleryFragment ->
                val data = when (type) {
                    0 -> galleryFragment.mImageSubViewModel.image4date
                    1 -> galleryFragment.mImageSubViewModel.image4folder
                    else -> null
                }
                // Observed with viewLifecycleOwner, so the subscription follows this page's view;
                // an unknown type gives null and attaches no observer.
                data?.observe(viewLifecycleOwner, adapterDataS)
                return
            }
            fragment = fragment.parentFragment
        }
    }
}
