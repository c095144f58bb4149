/*
 * Robolectric tests of MainActivity, driven through its views. The local stub server serves config
 * and accounts, and the in-process service, profile store and ads from the stubs folder sit behind
 * the screen. Each test starts the server, opens the screen through launch or connected, then acts
 * with login, clicks and shadows. It reads results from views, Preferences and ProfileManager, and
 * stop then disconnects and tears the activity down. MainActivity.stateListener is static, so stop
 * clears it for the next test.
 */
package com.valmeto.newapp

import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.Key
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set only by launch, and stop() reads it, so every test must call launch or connected.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each use reads the controller's activity afresh.
     */
    private val activity get() = controller.get()
    /**
     * Works for any TextView subclass, such as the Connect button and the stats bar.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Returns at once while a server from an earlier test still serves the port.
     */
    @Before
    fun startServer() = startStubServer()

    /** Opens the screen and waits for the start-up config; the phone permission is granted unless told. */
    private fun launch(grant: Boolean = true) {
        // Granted before the activity exists, so a login never stops at the permission request.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { activity.getSnackbar().visibility == View.VISIBLE }
    }

    /**
     * The click runs synchronously: checks on the input show at once, while the connection itself
     * must be awaited with waitFor.
     */
    private fun login(name: String) {
        activity.findViewById<TextView>(R.id.edUsername).text = name
        activity.findViewById<View>(R.id.btnConnect).performClick()
    }

    /** Logs in with the VPN consent already given, and waits for the connection and the expiry. */
    private fun connected(name: String) {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen opens.
        ShadowVpnService.setPrepareResult(null)
        launch()
        login(name)
        // The expiry comes from a separate account request, so both conditions must be waited for.
        waitFor { activity.getState() == State.Connected && text(R.id.tvExpired).isNotEmpty() }
    }

    @After
    fun stop() {
        // Cleared first, so the states of the coming stop do not reach a finished test's list.
        MainActivity.stateListener = null
        // canStop holds for Connecting and Connected, where a click on Connect disconnects.
        if (activity.getState().canStop) activity.findViewById<View>(R.id.btnConnect).performClick()
        waitFor { !activity.getState().canStop }
        controller.pause().stop().destroy()
    }

    @Test
    fun launchRestoresRememberedUsernameAndTakesTheConfig() {
        // Saved before launch, because the name is restored when the screen starts.
        Preferences.shared().put("LoginUsername", "alice")
        Preferences.shared().put("LoginRememberMe", true)
        launch()
        assertEquals("alice", text(R.id.edUsername))
        // "Ad" is the text that AdView.loadAd sets, so this shows the banner was loaded.
        assertEquals("Ad", text(R.id.adView))
        // Profile 1 is the one ProfileManager.a() creates in an empty store. The config from the
        // stub server fills its fields, which are compared here as one list.
        val profile = ProfileManager.getProfile(1)!!
        assertEquals(listOf("localhost", 8388, "stub-secret", "aes-256-gcm", false, false, "Stub network"),
                listOf(profile.host, profile.remotePort, profile.password, profile.method, profile.ipv6, profile.noUdp, profile.name))
    }

    @Test
    fun connectRemembersTheNameAndEndsConnected() {
        ShadowVpnService.setPrepareResult(null)
        launch()
        // Checked so that a successful connect saves the name.
        activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked = true
        login("bob smith")
        waitFor { activity.getState() == State.Connected }
        assertEquals("Connected", text(R.id.btnConnect))
        // The Connect button turns green (#1c8c05) when connected.
        assertEquals(Color.parseColor("#1c8c05"), activity.findViewById<View>(R.id.btnConnect).backgroundTintList!!.defaultColor)
        assertEquals("Private network is connected", text(R.id.txtStatus))
        assertFalse(activity.findViewById<View>(R.id.edUsername).isEnabled)
        assertEquals("bob smith", Preferences.shared().get("LoginUsername", ""))
        // p() reads the profile's username, so the name reaches both Preferences and the profile.
        assertEquals("bob smith", ProfileManager.getProfile(1)!!.p())
    }

    @Test
    fun deviceIdFallsBackToAndroidIdWhenThePhoneGivesNone() {
        // A known ANDROID_ID makes the fallback recognisable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "android-7")
        val phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        phone.setReadPhoneStatePermission(false) // Android 10 and later refuse the IMEI
        // With READ_PHONE_STATE refused on the phone side, the id must come from ANDROID_ID.
        connected("alice")
        assertEquals("android-7", ProfileManager.getProfile(1)!!.deviceId)
        activity.findViewById<View>(R.id.btnConnect).performClick()
        waitFor { activity.getState() == State.Stopped }
        // Blanked so that the last assertion proves the id was written again, not left over from
        // the first login.
        ProfileManager.updateProfile(ProfileManager.getProfile(1)!!.apply { a("") })
        phone.setReadPhoneStatePermission(true) // before Android 8 a phone without telephony gives no id
        val sdk = Build.VERSION.SDK_INT
        // Pretends the device runs Android 7.0 (API 24). The finally block restores the real level
        // so other tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N)
        try {
            login("alice")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Checked without waitFor, so the id must already be saved when the click returns.
        assertEquals("android-7", ProfileManager.getProfile(1)!!.deviceId)
    }

    @Test
    fun ctrlGDisconnects() {
        connected("alice")
        // Called directly with META_CTRL_ON, as the system would call it for Ctrl+G.
        activity.onKeyShortcut(KeyEvent.KEYCODE_G, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON))
        waitFor { activity.getState() == State.Stopped }
        assertEquals("Connect", text(R.id.btnConnect))
        assertEquals("Private network is disconnected", text(R.id.txtStatus))
        assertTrue(activity.findViewById<View>(R.id.edUsername).isEnabled)
    }

    @Test
    fun expiryShowsTheAccountTextOrNever() {
        connected("alice")
        // This is alice's expiry text as the account server returns it.
        assertEquals("2027-12-31", text(R.id.tvExpired))
        activity.findViewById<View>(R.id.btnConnect).performClick()
        waitFor { activity.getState() == State.Stopped }
        // An unknown name gets an empty reply, which the screen shows as Never.
        login("nobody")
        waitFor { text(R.id.tvExpired) == "Never" }
    }

    @Test
    fun statsShowTrafficAndTheirDetailsWhileConnected() {
        connected("alice")
        // The service reports zero traffic, so "0 B/s" appears with the first update, once waitFor
        // moves the clock past the update interval.
        waitFor { text(R.id.stats).contains("0 B/s") }
        activity.findViewById<View>(R.id.stats).performClick()
        // The click on the stats bar opens a dialog; the test checks only that one is showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun serviceModeChangeAndDeadBinderBindAgain() {
        launch()
        // Records every state MainActivity passes to the static stateListener.
        val heard = mutableListOf<State>()
        MainActivity.stateListener = { heard += it }
        // Any put notifies the store's listeners, even when the value is unchanged. A serviceMode
        // change makes the screen bind again, which reports one state.
        DataStore.publicStore.putString(Key.serviceMode, Key.modeVpn)
        waitFor { heard.size == 1 }
        // Called directly, because the connection used here never reports a dead binder itself.
        activity.onBinderDied()
        waitFor { heard.size == 2 }
    }

    @Test
    fun refusedVpnConsentIsShown() {
        launch()
        login("alice")
        val shadow = shadowOf(activity)
        // Connect opened the consent screen for a result, because no prepare result is preset.
        // RESULT_CANCELED answers it as a refusal, delivered synchronously.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN permission denied", text(R.id.txtStatus))
    }

    @Test
    fun emptyUsernameAndNoNetworkAreRefused() {
        launch()
        // An empty name is refused at once, with no waiting needed.
        login("")
        assertEquals("Please enter username and password", text(R.id.txtStatus))
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Makes isDefaultNetworkActive report false, which the login treats as no network.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        login("alice")
        assertEquals("Network is not available, please check!", text(R.id.txtStatus))
    }

    @Test
    fun missingPermissionIsAskedForAndTheLoginResumesOnGrant() {
        ShadowVpnService.setPrepareResult(null)
        launch(grant = false)
        // With the rationale flag set, the login first shows an explanation dialog, and its
        // positive button leads to the permission request.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true)
        login("alice")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(READ_PHONE_STATE), request.requestedPermissions.toList())
        // Robolectric only records the request, so the test grants the permission and delivers the
        // result itself. The login then goes on without a second click.
        shadowOf(activity.application).grantPermissions(READ_PHONE_STATE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { activity.getState() == State.Connected }
    }

    @Test
    fun failedConfigFetchIsReported() {
        // Nothing listens on port 1, so every fetch fails. The property is set before launch so
        // the start-up fetch fails too, and cleared in finally so later tests use the stub server.
        System.setProperty("remote.config.url", "http://localhost:1/config")
        try {
            launch()
            val shown = mutableListOf<String>()
            // Records each text the status shows, since the failure message may be replaced by
            // later text before waitFor looks.
            activity.findViewById<TextView>(R.id.txtStatus).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) { shown += s.toString() }
            })
            login("alice")
            waitFor { "Could not take the remote config" in shown }
        } finally {
            System.clearProperty("remote.config.url")
        }
    }

    @Test
    fun serviceErrorIsShownThroughVpnError() {
        ShadowVpnService.setPrepareResult(null)
        launch()
        // Replaces profile 1 with an empty one, so the service's start finds no host and reports
        // Stopped with a message. The screen shows that message inside vpn_error, and the button
        // goes back to Connect. No wait is needed, because the report is synchronous.
        ProfileManager.updateProfile(Profile(id = 1))
        login("alice")
        assertEquals(activity.getString(R.string.vpn_error, "profile 1 has no server"), text(R.id.txtStatus))
        assertEquals("Connect", text(R.id.btnConnect))
    }
}
