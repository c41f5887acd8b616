/*
 * Tests of the Branded configuration and Device facts. The first checks the paid brand's flags,
 * privacy URL and bar colours, and that the light theme preference swaps the colours. It also
 * checks that forcing the free access type through preferences blanks the subscription fields and
 * the restore button. The second runs under a 400×700 dp mdpi configuration and checks screen
 * sizes, 4K support from the Amazon UHD feature, emulator detection from the fingerprint and base
 * URL, and store inference from the installer package.
 */
package tv.vhx.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.VHXApplication.StoreType

class BrandedDeviceTest : AppTest() {

    @Test
    fun brandedConfigYieldsToStoredOverridesAndTheTheme() {
        // Resolves colour resources to the int values that the Branded colour properties are
        // compared against.
        fun colors(vararg res: Int) = res.map { app.getColor(it) }
        assertEquals(listOf(true, true, true), listOf(Branded.isPaid, Branded.hasRestoreButton, Branded.zendeskOptOut))
        assertEquals("https://site.ott-platform.example/privacy?app=1", Branded.privacyPolicyUrl)
        assertEquals(colors(R.color.darkActionBarColor, R.color.lightStatusBarColor), listOf(Branded.actionBarColor, Branded.statusBarColor))
        preferences.useLightTheme = true
        assertEquals(colors(R.color.lightActionBarColor, R.color.darkStatusBarColor), listOf(Branded.actionBarColor, Branded.statusBarColor))

        // The trial length is set on shared Branded state, so the finally block puts it back to 0
        // for the tests that follow.
        Branded.svodMonthlyFreeTrialLength = 7
        try {
            assertEquals(listOf("monthly_subscription", 7), listOf(Branded.monthlySubscriptionId, Branded.svodMonthlyFreeTrialLength))
            preferences.forceAccessType(Branded.AccessType.free)
            assertEquals(listOf(true, "", null, 0, false),
                listOf(Branded.isFree, Branded.monthlySubscriptionId, Branded.amazonParentSubscriptionId, Branded.svodMonthlyFreeTrialLength, Branded.hasRestoreButton))
        } finally {
            Branded.svodMonthlyFreeTrialLength = 0
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    fun deviceFactsFromTheDisplayFeaturesBuildAndServer() {
        assertEquals(Device.Type.PHONE, Device.type)
        // At mdpi, dp equal pixels: getScreenWidth(16) is 400 − 2×16 = 368, and the larger and
        // smaller dimensions are 700 and 400.
        assertEquals(listOf(368, 700, 400), listOf(Device.getScreenWidth(16), Device.getLargerScreenDimension(), Device.getSmallerScreenDimension()))
        assertFalse(Device.plays4kStreams())
        shadowOf(app.packageManager).setSystemFeature("amazon.hardware.uhd_capable", true)
        assertTrue(Device.plays4kStreams())

        // An emulator counts only against a QA server.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15")
        assertFalse(Device.isEmulator())
        preferences.setBaseUrl("https://api.qa1.example")
        assertTrue(Device.isEmulator())
        // Against the same QA server, a fingerprint that does not start with generic is not an
        // emulator.
        ShadowBuild.setFingerprint("maker/phone/phone:15")
        assertFalse(Device.isEmulator())

        assertEquals(StoreType.GOOGLE, StoreType.inferStoreType())
        @Suppress("DEPRECATION")
        app.packageManager.setInstallerPackageName(app.packageName, "com.amazon.venezia")
        // With com.amazon.venezia recorded as installer, the inferred store changes from GOOGLE to
        // AMAZON.
        assertEquals(StoreType.AMAZON, StoreType.inferStoreType())
    }
}
