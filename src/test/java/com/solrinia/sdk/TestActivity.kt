package com.solrinia.sdk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solrinia.sdk.views.enableSolriniaViews

/** Shows test_views; with the extra "solriniaViews" it installs the view processor first. */
class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (intent.getBooleanExtra("solriniaViews", false)) enableSolriniaViews()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_views)
    }
}

class TestFragment : androidx.fragment.app.Fragment(R.layout.test_views)
