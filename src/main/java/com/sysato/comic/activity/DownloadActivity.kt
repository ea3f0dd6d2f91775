/*
 * Hosts one download list fragment in R.id.container and passes menu and lifecycle events to it
 * through ListActions. When the activity is recreated, it reuses the fragment the manager restored
 * under its tag; otherwise it creates a new one for the "position" extra, refreshes it and adds
 * it. The edit menu item opens the fragment's manager.
 */
package com.sysato.comic.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.book.fiction.R
import com.sysato.comic.apps.fragments.bookcase.DownloadFragment
import com.sysato.comic.apps.fragments.bookcase.ListActions

class DownloadActivity : DarkTitleBarActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DownloadActivity::class.java))
        }
    }

    /**
     * Null until onCreate assigns it, so menu and restart calls are skipped before then.
     */
    private var fragment: ListActions? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        setTitle(resources.getString(R.string.person_download_text))
        // start() sets no "position" extra, so launches through it use 0.
        val position = intent.getIntExtra("position", 0)
        // Looking up by tag avoids adding a second fragment on top of the one the system restored.
        val restored = supportFragmentManager.findFragmentByTag(DownloadFragment.TAG) as? DownloadFragment
        if (restored != null) fragment = restored
        else supportFragmentManager.beginTransaction().let { transaction ->
            DownloadFragment.newInstance(position).apply {
                refresh()
                fragment = this
                transaction.add(R.id.container, this, DownloadFragment.TAG)
                transaction.commit()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.download_activity_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit -> fragment?.openManager()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the activity returns from being stopped, so the list is reloaded after the
        // user comes back to it.
        fragment?.refreshData()
    }
}
