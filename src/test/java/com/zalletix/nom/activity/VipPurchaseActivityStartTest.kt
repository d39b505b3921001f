/*
 * Launches the app as the launcher would with no user signed in: the launch intent must name
 * VipPurchaseActivity, which then toasts a sign-in request and finishes.
 */
package com.zalletix.nom.activity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VipPurchaseActivityStartTest {

    @Test
    fun signedOutLaunchAsksToSignInAndCloses() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher's intent, as the manifest declares it.
        val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(VipPurchaseActivity::class.java.name, intent.component!!.className)

        // setup() takes the activity through create, start and resume, so the toast and the finish
        // have happened by the time it returns.
        val activity = Robolectric.buildActivity(VipPurchaseActivity::class.java, intent).setup().get()

        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
