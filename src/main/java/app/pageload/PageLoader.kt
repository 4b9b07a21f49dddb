/*
 * Page types, plus a getter that builds a fresh 60-second runner on each read.
 */
package app.pageload

import android.content.Context
import java.io.File

typealias AppHost = android.app.Application

object PageLoader {
    val runner get() = TaskRunner(60_000)
}

class PageRequest(val parameters: Any?)

object PageType {
    val pages = listOf("http://localhost:8080/home.html")
}

/**
 * Saves to filesDir under the URL's last path segment, e.g. home.html.
 */
class PageTask(context: Context, url: String, val flag: Boolean) : Task(url, File(context.filesDir, url.substringAfterLast('/')))
