/*
 * Serves "ok" on port 8080, asks the Robolectric app to load a page, then polls for home.html and
 * checks its text.
 */
package app.pageload

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class LoadPageJobTest {
    @Test
    fun loadsPageIntoFiles() {
        val server = HttpServer.create(InetSocketAddress(8080), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.write("ok".toByteArray()); it.close() }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        runBlocking { app.loadPage(PageRequest(listOf(0, false))) }
        val file = app.filesDir.resolve("home.html")
        // Polls up to 90 times at 100 ms, about 9 seconds in all, until both bytes arrive.
        for (i in 1..90) if (file.length() < 2) Thread.sleep(100)
        server.stop(0)
        Assert.assertEquals("ok", file.readText())
    }
}
