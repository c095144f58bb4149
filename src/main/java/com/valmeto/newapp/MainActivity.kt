/*
 * Runs a one-screen VPN client: the user enters a username and taps connect, and the activity
 * fills and saves profile 1, switches to it and starts the shadowsocks service. A
 * ShadowsocksConnection bound in onCreate reports service state and traffic back through
 * onServiceConnected, stateChanged and trafficUpdated, and all of these lead into updateState,
 * which refreshes the stats bar, status text and button. Connecting needs READ_PHONE_STATE, then a
 * device id, then either reuse of a login saved less than five minutes ago or a call to l.a with
 * this activity, after which the override a(success) finishes the job. The fields deviceId,
 * loginValid, loginTime and accountUrl carry state between these steps, and the account expiry
 * text is fetched afterwards on a background task.
 */
package com.valmeto.newapp

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.preference.PreferenceDataStore
import com.valmeto.newapp.widgets.StatsBar
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.bg.l
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.Key
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.utils.e_2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback,
        OnPreferenceDataStoreChangeListener, l.a  {
    companion object {
        /**
         * A single static slot, so only the last listener assigned is notified; updateState
         * invokes it on every state change, before the button is updated.
         */
        var stateListener: ((State) -> Unit)? = null
        /**
         * Request code for the VPN consent screen; onActivityResult uses it to tell that result
         * apart from all others.
         */
        private const val REQUEST_CONNECT = 1
    }

    private var state = State.Idle
    private lateinit var stats: StatsBar
    private lateinit var statusText: TextView
    private lateinit var connectButton: Button
    private lateinit var snackbar: CoordinatorLayout
    private lateinit var expiredText: TextView
    private lateinit var usernameField: EditText
    private lateinit var rememberCheckBox: CheckBox
    lateinit var adView: AdView
    /**
     * Created on the thread that builds the activity, so posted work, such as the rebind in
     * onPreferenceDataStoreChanged, runs on that thread.
     */
    private val handler = Handler()
    private val connection = ShadowsocksConnection(handler, true)
    /**
     * Filled by connect or onRequestPermissionsResult before it is written into the profile; it
     * stays empty until one of them runs.
     */
    private var deviceId = ""
    /**
     * Set only after updateProfile succeeds; together with loginTime it lets connect skip a fresh
     * config request for 300 seconds.
     */
    private var loginValid = false
    /**
     * Login time in whole epoch seconds, stored as Int.
     */
    private var loginTime = 0
    /**
     * Replaced by the "accountURL" config value; the expiry request appends "?username=" to it.
     */
    private var accountUrl: String? = ""

    /**
     * Sets the stats bar and notifies stateListener for every state, but changes the button only
     * for Connecting, Connected and Stopped; any other state, including Idle, returns early and
     * leaves the button as it was.
     */
    private fun updateState(state: State, msg: String? = null, animate: Boolean = false) {
        stats.setState(state)
        // An error message replaces the status text here, and the Stopped branch below keeps it,
        // because it writes the disconnected text only when msg is null.
        if (msg != null) statusText.text = getString(R.string.vpn_error, msg)
        /**
         * update state text and button
         */
        this.state = state
        stateListener?.invoke(state)
        // Example: Stopped with no message gives the connect label, a red tint and "Private
        // network is disconnected"; Connected also locks the username field and checkbox until a
        // later Stopped unlocks them.
        val (resId, color) = when (this.state) {
            State.Connecting -> Pair(R.string.connecting, "#FF9800")
            State.Connected -> {
                usernameField.isEnabled = false
                rememberCheckBox.isEnabled = false
                statusText.text = "Private network is connected"
                Pair(R.string.connected, "#1c8c05")
            }
            State.Stopped -> {
                usernameField.isEnabled = true
                rememberCheckBox.isEnabled = true
                if (msg == null) statusText.text = "Private network is disconnected"
                Pair(R.string.connect, "#f70400")
            }
            else -> return
        }
        connectButton.setText(resId)
        connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
    }

    fun getState(): State = state
    fun getSnackbar() = snackbar

    /**
     * Counts a network only if it uses Wi-Fi, cellular or Ethernet (on API 23 and above) or is of
     * Wi-Fi or mobile type (below 23); a missing manager or no active network gives false.
     */
    fun isNetworkAvailable(): Boolean {
        var result = false
        val connectivityManager = App.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (networkCapabilities != null) {
                    result = (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
            }
        } else {
            if (connectivityManager != null) {
                val netInfo = connectivityManager.activeNetworkInfo
                result = if (netInfo != null) {
                    netInfo.type == ConnectivityManager.TYPE_WIFI ||
                            netInfo.type == ConnectivityManager.TYPE_MOBILE
                } else false
            }
        }
        return result
    }

    /**
     * connect to network
     */
    private fun connect() {
        // Local checks run first, so nothing is saved and no permission is asked for while the
        // network or username is missing.
        if (!isNetworkAvailable())
        {
            setStatusText("Network is not available, please check!")
            return
        }
        if (usernameField.text.isEmpty()) {
            setStatusText("Please enter username and password")
            return
        }
        if (usernameField.text.isEmpty()) {
            setStatusText("Please enter username")
            return
        }

        // Saved before the permission check, so onCreate can restore the username on the next
        // launch even if this attempt stops to ask for permission.
        if (rememberCheckBox.isChecked) {
            Preferences.shared().put("LoginUsername", usernameField.text.toString())
            Preferences.shared().put("LoginRememberMe", true)
        } else {
            Preferences.shared().put("LoginRememberMe", false)
        }
        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager

        // Without READ_PHONE_STATE the attempt ends here; the request uses code 1000, and
        // onRequestPermissionsResult continues the login once the permission is granted.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Device id order: on API 26 and above the IMEI (slot 0 on dual-SIM), where any
            // exception becomes ""; on dual-SIM API 23 to 25, getDeviceId(0); otherwise deviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceId = try {
                    if (telephonyManager.phoneCount == 2) telephonyManager.getImei(0) else telephonyManager.imei
                } catch (e: Exception) {
                    ""
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephonyManager.phoneCount == 2) {
                deviceId = telephonyManager.getDeviceId(0) ?: ""
            } else {
                deviceId = telephonyManager.deviceId ?: ""
            }
            // First fallback is ANDROID_ID, read from Settings.Secure.
            if (deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(App.app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            }
            // Last fallback: a UUID kept in preferences, so the first run stores a random one and
            // later runs read the same value back.
            if (deviceId.isEmpty()) {
                setStatusText("Could not take device id, login with UUID")
                deviceId = Preferences.shared().get("UUID", UUID.randomUUID().toString())
                Preferences.shared().put("UUID", deviceId)
            }
            val now = (System.currentTimeMillis() / 1000).toInt()
            /**
             * if login success more than 5 minutes the config will be automatically reload
             */
            if (loginValid && (now - loginTime) <= 300) {
                ProfileManager.a()
                // The id is forced to 1 whether the profile was loaded or newly made, so
                // updateProfile and switchProfile(1) refer to the same record.
                val profile: Profile = ProfileManager.getProfile(1) ?: Profile()
                profile.id = 1

                profile.f(usernameField.text.toString())
                profile.a(deviceId)
                try {
                    ProfileManager.updateProfile(profile)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Core.switchProfile(1)
                e_2.a()
                // The value of profile.p() is URL-encoded with UTF-8, so spaces or "&" in it
                // cannot break the query string.
                val fullUrl = accountUrl + "?username=" + URLEncoder.encode(profile.p(), "UTF-8")
                ExpiryFetchTask().execute(fullUrl)
                // In VPN mode, VpnService.prepare returns an intent only while user consent is
                // still needed; null means consent is already given, so the OK path of
                // onActivityResult is called directly.
                if (DataStore.serviceMode == Key.modeVpn) {
                    val intent = VpnService.prepare(this)
                    if (intent != null) startActivityForResult(intent, REQUEST_CONNECT) else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
                } else Core.startService()
            } else {
                try {
                    l.a(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                    setStatusText(e.localizedMessage)
                }
            }
        } else {
            requestPhonePermission(this, 1000)
        }
    }

    /**
     * A press stops the service when state.canStop is true; otherwise it runs the full connect
     * checks.
     */
    private fun toggleVpn() { if (state.canStop) Core.stopService() else connect() }

    override fun trafficPersisted(profileId: Long) { }
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        // Only reports for profileId 0 reach the stats bar; all other ids are ignored.
        if (profileId == 0L) this.stats.setTraffic(stats.f(), stats.d(), stats.g(), stats.e())
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            // The rebind is posted rather than run inline, so it happens after this change
            // callback has returned.
            Key.serviceMode -> handler.post {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    /**
     * service.state is used as an index into State.values(); a RemoteException during the call
     * falls back to Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = updateState(try {
        State.values()[service.state]
    } catch (_: RemoteException) {
        State.Idle
    })
    override fun stateChanged(state: State, profileName: String?, msg: String?) =
            updateState(state, msg, true)

    /**
     * fetches the account expiry text from the given url
     */
    private inner class ExpiryFetchTask : AsyncTask<String, String, String>() {
        // Runs off the main thread. On any error it posts the message to the status text through
        // runOnUiThread, because views can only be changed on the UI thread, and returns "". The
        // finally block disconnects even when reading fails.
        override fun doInBackground(vararg urls: String): String {
            val fullUrl = urls.first()
            var rawData: String = ""
            try {
                val url = URL(fullUrl)
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "GET"
                conn.doOutput = false

                rawData = try {
                    BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setStatusText(e.localizedMessage)
                }
            }
            return rawData
        }

        // Runs on the main thread; since every failure returns "", a failed fetch also shows
        // "Never".
        override fun onPostExecute(result: String) {
            if (!result.isEmpty()) {
                expiredText.text = result
            } else {
                expiredText.text = "Never"
            }
        }
    }

    fun setStatusText(text: CharSequence) { statusText.text = text }
    /**
     * Callback given to l.a by connect and onRequestPermissionsResult. On success it copies the
     * config values into profile 1; on failure it keeps the profile's earlier values and still
     * continues. It then adds the username and device id, saves, switches, starts the expiry fetch
     * and starts the service, the same steps as the reuse branch in connect.
     */
    override fun a(success: Boolean) {
        ProfileManager.a()
        val profile: Profile = ProfileManager.getProfile(1) ?: Profile()
        profile.id = 1
        if (success) {

            // A port that is not an integer after trimming throws NumberFormatException here, and
            // it is not caught in this method.
            profile.remotePort = l.b("port").trim().toInt()
            profile.password = l.b("password").trim()
            profile.method = l.b("encryption").trim()
            profile.e(l.b("shadowURL").trim())
            profile.ipv6 = l.a("ipv6")
            profile.c(!l.a("udp_relay"))
            profile.name = l.b("profileName")
            accountUrl = l.b("accountURL")
        } else {
            setStatusText("Could not take the remote config")
        }
        profile.f(usernameField.text.toString())
        profile.a(deviceId)
        try {
            ProfileManager.updateProfile(profile)

            // The login is marked valid only when the save did not throw, whether or not the
            // config request succeeded.
            loginValid = true
            loginTime = (System.currentTimeMillis() / 1000).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Core.switchProfile(1)
        e_2.a()
        val fullUrl = accountUrl + "?username=" + URLEncoder.encode(profile.p(), "UTF-8")
        ExpiryFetchTask().execute(fullUrl)
        if (DataStore.serviceMode == Key.modeVpn) {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, REQUEST_CONNECT) else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        } else Core.startService()
    }


    override fun onServiceDisconnected() {
        // Idle falls into updateState's early return, so the button keeps its last label and tint.
        updateState(State.Idle)
    }

    /**
     * Rebinds by disconnecting and connecting again, so state callbacks resume once the service is
     * back.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Any result other than RESULT_OK, such as the user cancelling the consent screen,
            // shows the permission-denied text and does not start the service.
            REQUEST_CONNECT -> if (resultCode == Activity.RESULT_OK) {
                Core.startService()
            } else {
                setStatusText(getString(R.string.vpn_permission_denied))
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register yields null, onCreate returns before the layout is set and before any
        // lateinit view field is assigned.
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity)
        // initialize mobile ads
        MobileAds.initialize(this, AdInitListener)
        // create the ad request and load it in the adView
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        usernameField = findViewById(R.id.edUsername)
        rememberCheckBox = findViewById(R.id.chkRememberMe)
        statusText = findViewById(R.id.txtStatus)
        expiredText = findViewById(R.id.tvExpired)
        // Restores the choice saved by connect; the username is filled in only when remember-me
        // was on.
        rememberCheckBox.isChecked = Preferences.shared().get("LoginRememberMe", false)
        if (rememberCheckBox.isChecked) usernameField.setText(Preferences.shared().get("LoginUsername", ""))


        snackbar = findViewById(R.id.snackbar)
        snackbar.setOnApplyWindowInsetsListener(com.github.shadowsocks.g.a)

        stats = findViewById<StatsBar>(R.id.stats).apply {
            // Details open only while connected; clicks in other states do nothing.
            setOnClickListener { if (getState() == State.Connected) showDetails() }
        }
        connectButton = findViewById<Button>(R.id.btnConnect).apply {
            setOnClickListener { toggleVpn() }
        }
        // Idle is set before binding, so the button keeps its layout look until the service
        // reports a real state.
        updateState(State.Idle)
        connection.connect(this, this)
        // Listens for serviceMode changes to trigger a rebind; onDestroy removes this listener.
        DataStore.publicStore.registerChangeListener(this)
        // At startup, a separate callback is passed to l.a. Unlike a(success), it updates and
        // saves the profile only on success, never starts the service and never fetches the
        // expiry, and in both cases it fades the snackbar in.
        l.a(object : l.a {
            override fun a(success: Boolean) {
                ProfileManager.a()
                val profile: Profile = ProfileManager.getProfile(1) ?: Profile()
                profile.id = 1

                if (success) {

                    profile.remotePort = l.b("port").trim().toInt()
                    profile.password = l.b("password").trim()
                    profile.method = l.b("encryption").trim()
                    profile.e(l.b("shadowURL").trim())
                    profile.ipv6 = l.a("ipv6")
                    profile.c(!l.a("udp_relay"))
                    profile.name = l.b("profileName")
                    accountUrl = l.b("accountURL")
                    try {
                        ProfileManager.updateProfile(profile)

                        loginValid = true
                        loginTime = (System.currentTimeMillis() / 1000).toInt()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    e_2.a()
                }
                // Alpha is reset to 0 before the 700 ms fade to 1; the view is made VISIBLE only
                // when the animation ends.
                getSnackbar().alpha = 0f
                // show snackbar notification
                getSnackbar().animate().alpha(1f).setDuration(700).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        snackbar.visibility = View.VISIBLE
                    }
                })
            }
        })
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent) = when {
        // Ctrl+G toggles the VPN like the button; Ctrl+T is consumed with no action, and every
        // other key is left unhandled.
        keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
            toggleVpn()
            true
        }
        keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
            true
        }
        else -> false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registrations made in onCreate, and then drops any posted work still waiting
        // on the handler.
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        // Asks the Android backup service to schedule a backup of this app's data.
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns true below API 23 or when the permission is already held. Otherwise it starts a
     * request, first showing an explanation dialog when the system says a rationale is due, and
     * returns false; the answer arrives in onRequestPermissionsResult.
     */
    fun requestPhonePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    AlertDialog.Builder(activity)
                            .setTitle("Permission Request")
                            .setMessage("To backup data state to our sever, we need your device id for authenticate")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, PermissionRequestListener(activity, requestCode))
                            .show()
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
                }
                return false
            }
        }
        return true
    }


    /**
     * Only code 1000 with the first result granted continues. It repeats the device id lookup from
     * connect, then calls l.a directly, so the network and username checks and the five-minute
     * reuse are not run again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted; that case is ignored.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                when (requestCode) {
                    1000 -> {
                        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager

                        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                deviceId = try {
                                    if (telephonyManager.phoneCount == 2) telephonyManager.getImei(0) else telephonyManager.imei
                                } catch (e: Exception) {
                                    ""
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephonyManager.phoneCount == 2) {
                                deviceId = telephonyManager.getDeviceId(0) ?: ""
                            } else {
                                deviceId = telephonyManager.deviceId ?: ""
                            }
                            if (deviceId.isEmpty()) {
                                deviceId = Settings.Secure.getString(App.app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                            }
                            if (deviceId.isEmpty()) {
                                setStatusText("Could not take device id, login with UUID")
                                deviceId = Preferences.shared().get("UUID", UUID.randomUUID().toString())
                                Preferences.shared().put("UUID", deviceId)
                            }
                            try {
                                l.a(this)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                setStatusText(e.localizedMessage)
                            }
                        }
                    }
                }
            }
        }
    }
    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the nonzero bandwidth timeout applies only while the activity is
        // started.
        connection.bandwidthTimeout = 500
    }
    override fun onStop() {
        connection.bandwidthTimeout = 0
        super.onStop()
    }
}
