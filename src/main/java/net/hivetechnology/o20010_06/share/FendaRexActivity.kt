/*
 * The share target: shows a status text while SharePageLoader prepares the share page, which then
 * replaces it; a share that arrives while the page is open goes to ShareItemsDispatcher.
 */
package net.hivetechnology.o20010_06.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import app.screenshare.proxy.ShareItemsDispatcher
import app.screenshare.proxy.SharePageLoader
import app.screenshare.proxy.SharedItem
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.hivetechnology.o20010_06.R

class FendaRexActivity : Activity() {
    lateinit var web: WebView

    /** The items of the latest share intent, as loadSharedItems read them, for the page. */
    @Volatile
    internal var sharedItems: List<SharedItem> = emptyList()

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val statusView = TextView(this)
        statusView.setText(R.string.share_loading)
        setContentView(statusView)
        scope.launch { SharePageLoader(this@FendaRexActivity, statusView)(scope) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (::web.isInitialized) {
            scope.launch { ShareItemsDispatcher(this@FendaRexActivity)() }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
