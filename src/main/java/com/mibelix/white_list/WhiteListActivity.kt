package com.mibelix.white_list

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.packages.PackageListAdapter
import app.packages.PackageViewModel
import com.mibelix.R

/**
 * Lists the installed white-listed apps; a tap on one opens it.
 */
class WhiteListActivity : Activity() {
    private val viewModel = PackageViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_white_list)

        viewModel.refreshWhitelist(this)
        val adapter = PackageListAdapter(this, viewModel.getWhitelistedPackages(this))
        adapter.onItemClickListener = { info ->
            packageManager.getLaunchIntentForPackage(info.packageName)?.let { startActivity(it) }
        }

        findViewById<RecyclerView>(R.id.packageList).apply {
            layoutManager = LinearLayoutManager(this@WhiteListActivity)
            this.adapter = adapter
        }
    }
}
