/*
 * Covers UserInfoActivity's save button, which is the view tv_menu. A non-blank name and a chosen
 * preset avatar are stored through HeadIconH and the screen finishes. MainActivity's drawer header
 * then shows both values. A blank name is refused: a toast appears, the stored name stays, and the
 * activity stays open.
 */
package com.quavitia.tools.file.share.ui.user

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.HeadIconH
import net.fenvaro.android.xmlparser.ads.AdHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class UserInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * AdHelper is a process-wide instance, so it is destroyed after each test to stop its state
     * reaching the next one.
     */
    @After
    fun tearDown() {
        AdHelper.getInstance().destroy()
    }

    @Test
    fun savesANewNameAndAPresetAvatar() {
        val act = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.edit_name).setText("Alice")
        act.findViewById<View>(R.id.iv_1_user_3).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.iv_selected3).visibility)
        act.findViewById<TextView>(R.id.tv_menu).performClick()

        // Read back through HeadIconH from app storage rather than from the activity, which shows
        // that the save step wrote them.
        assertEquals("Alice", HeadIconH.getName(app))
        assertEquals(HeadIconH.DEFAULT_AVATAR.keys.elementAt(2), HeadIconH.getDefault(app))
        assertTrue(HeadIconH.isDefault(app))
        assertTrue(act.isFinishing)

        // MainActivity's drawer header shows what was saved.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Loaded by name and narrowed with asSubclass, so the test has no compile-time reference
        // to MainActivity. Class.forName throws if the class is missing.
        val main = Class.forName("com.quavitia.tools.file.share.ui.main.MainActivity").asSubclass(FragmentActivity::class.java)
        val header = Robolectric.buildActivity(main).setup().get()
            .findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("Alice", header.findViewById<TextView>(R.id.tvUserName).text.toString())
        // The header icon's drawable must come from the resource stored as the third value of
        // DEFAULT_AVATAR. This ties each key's position to the value at the same position.
        assertEquals(
            HeadIconH.DEFAULT_AVATAR.values.elementAt(2),
            shadowOf(header.findViewById<ImageView>(R.id.ivUserIcon).drawable).createdFromResId
        )
    }

    @Test
    fun aBlankNameIsNotSaved() {
        HeadIconH.setName(app, "Bob")
        val act = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        assertEquals("Bob", act.findViewById<EditText>(R.id.edit_name).text.toString())
        // Whitespace only: the save step must treat this as blank, not as a three-space name.
        act.findViewById<EditText>(R.id.edit_name).setText("   ")
        act.findViewById<TextView>(R.id.tv_menu).performClick()
        assertEquals("Bob", HeadIconH.getName(app))
        assertEquals(app.getString(R.string.hint_user_hint_sm), ShadowToast.getTextOfLatestToast())
        // A refused save keeps the screen open so the user can fix the name.
        assertTrue(!act.isFinishing)
    }
}
