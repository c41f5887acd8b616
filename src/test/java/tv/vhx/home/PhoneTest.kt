/*
 * Base class for tests that drive HomeActivity. launch() must come first: it creates
 * VHXPlayerService, registers the service's binder so that binding from the app succeeds, then
 * builds and sets up the activity and idles the main looper. The other helpers assume home is set.
 * They switch tabs, count the screen events the server received, and fetch videos from it.
 */
package tv.vhx.home

import android.content.ComponentName
import android.os.Looper
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.vhx.AppTest
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy
import tv.vhx.api.client.onIo
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.getProductApiClient
import tv.vhx.video.playback.VHXPlayerService

/** Phone screens in HomeActivity, with VHXPlayerService bound as the system would bind it. */
abstract class PhoneTest : AppTest() {
    lateinit var home: HomeActivity
    lateinit var service: VHXPlayerService

    fun launch(type: Class<out HomeActivity> = HomeActivity::class.java): ActivityController<out HomeActivity> {
        service = Robolectric.setupService(VHXPlayerService::class.java)
        // Robolectric hands this binder to any bindService call for the service's component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VHXPlayerService::class.java), service.onBind(null))
        // setup() takes the activity through creation to a visible, resumed state, and idling then
        // runs whatever that posted.
        return Robolectric.buildActivity(type).setup().also { home = it.get(); idle() }
    }

    fun tab(tab: HomeActivity.Tab): Fragment {
        home.selectTab(tab)
        idle()
        // Each tab's fragment is looked up by the tab's enum name as its tag.
        return home.supportFragmentManager.findFragmentByTag(tab.name)!!
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Screen events the API stand-in received for [view]. */
    fun screens(view: String) = server.analyticsEvents.count { it["name"]?.asString == "view" && it["view"]?.asString == view }

    /**
     * REMOTE makes the video come from the server, and the client also stores it.
     */
    fun video(id: Long): Video = onIo { getProductApiClient().video(id).get(FetchPriorityStrategy.REMOTE).blockingFirst() }
}
