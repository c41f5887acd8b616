package tv.vhx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.vhx.tv.home.TvHomeActivity

/**
 * Signs in the data file's viewer, starts the app against the API stand-in and shows its first screen; asserts nothing.
 * `mvn -q test -Dtest=StartApp -Ddevice=phone|tablet|tv` prints the visible texts top to bottom and writes
 * target/screen-<device>.png.
 */
@RunWith(StartApp.Runner::class)
@Config(application = TestApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    /** Runs only the method named by -Ddevice (phone by default): the app starts once, with that device's qualifiers. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun getChildren() = super.getChildren().filter {
            it.method.name == (System.getProperty("device")?.takeIf { d -> d == "tablet" || d == "tv" } ?: "phone")
        }
    }

    @Test
    fun phone() = start("phone")

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    fun tablet() = start("tablet")

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tv() = start("tv")

    private fun start(device: String) {
        signIn()
        val activity = if (device == "tv") {
            Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        } else {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            val intent = shadowOf(launcher).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val home = Class.forName(intent.component!!.className) as Class<out Activity>
            Robolectric.buildActivity(home, intent).setup().get()
        }
        val root = activity.window.decorView

        // Retrofit answers on io threads: run the main looper until the texts changed and then held still for 2 s.
        val first = visibleTexts(root)
        var texts = first
        var stableSince = System.currentTimeMillis()
        val deadline = stableSince + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val now = visibleTexts(root)
            if (now != texts) {
                texts = now
                stableSince = System.currentTimeMillis()
            } else if (texts != first && System.currentTimeMillis() - stableSince > 2000) {
                break
            }
        }

        println("== $device: ${activity.javaClass.simpleName}, signed in as $EMAIL (API stand-in at ${server.baseUrl})")
        texts.forEach { println(it) }
        val png = File(System.getProperty("basedir") ?: ".", "target/screen-$device.png")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }

    /** Each shown TextView's text (buttons in brackets), top to bottom, then left to right. */
    private fun visibleTexts(root: View): List<String> {
        val found = mutableListOf<Triple<Int, Int, String>>()
        fun walk(view: View) {
            if (!view.isShown) return
            val rect = Rect()
            if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(rect)) {
                val text = view.text.toString().replace('\n', ' ')
                found += Triple(rect.top, rect.left, if (view is Button) "[$text]" else text)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
    }
}
