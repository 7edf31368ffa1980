package com.quavitia.tools.file.share.ui.main

import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.fragment.LocalFragment

class TestItActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_test_it)

        // The tag lets this fragment be found later through findFragmentByTag.
        supportFragmentManager.beginTransaction().add(R.id.fl_emm_launcher_,
            LocalFragment.newFragment(0),
            LocalFragment.TAG
        ).commit()
    }

}
