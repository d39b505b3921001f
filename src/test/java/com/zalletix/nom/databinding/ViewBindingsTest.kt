/*
 * Inflates each listed view binding into one shared FrameLayout. It checks that each root was
 * attached to that parent and that every public View field of the binding lies inside its own
 * root.
 */
package com.zalletix.nom.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.zalletix.nom.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    /**
     * True when this view is root or has root somewhere up its parent chain.
     */
    private fun View.isIn(root: View): Boolean = this === root || (parent as? View)?.isIn(root) == true

    @Test
    fun everyBindingInflatesItsLayoutAndFindsItsViews() {
        // The app theme wraps the context so theme attributes used in the layouts can resolve.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Nom)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        val bindings = listOf(
            ActivityVipPurchaseBinding.inflate(inflater, parent, true),
            BottomSheetCommentDetailBinding.inflate(inflater, parent, true),
            DialogCommentInputBinding.inflate(inflater, parent, true),
            DialogReplyInputBinding.inflate(inflater, parent, true),
            DialogReportConfirmBinding.inflate(inflater, parent, true),
            DialogRewardVideoBinding.inflate(inflater, parent, true),
            FragmentMineBinding.inflate(inflater, parent, true),
            FragmentVideoCommentBinding.inflate(inflater, parent, true),
            ItemCommentBinding.inflate(inflater, parent, true),
        )
        // With attachToParent true, each binding adds one child, so the count equals the number of
        // bindings.
        assertEquals(bindings.size, parent.childCount)
        for (binding in bindings) {
            val root = binding.root
            assertSame(parent, root.parent)
            // Picking the public View-typed fields by reflection covers every ID-bearing view
            // without listing them here.
            for (field in binding.javaClass.fields.filter { View::class.java.isAssignableFrom(it.type) }) {
                val view = field.get(binding) as View
                assertTrue("${binding.javaClass.simpleName}.${field.name}", view.isIn(root))
            }
        }
    }
}
