/*
 * Starts the app by creating the offers notification channel, showing the installed version,
 * reading the bundled layout.json into a UIContainer, and choosing the next screen after a
 * two-second delay. The choice uses values in the PREFS_FILE preferences, which
 * migrateFromV3IfNeeded first fills once from the older application_settings store. The delayed
 * runnable opens the tutorial, an authorize page carrying the stored cvt, or the create-account
 * page, and then finishes the splash. onDestroy cancels the runnable if the splash goes away
 * first. If the layout has no tutorial pages, an error dialog is shown instead.
 */
package com.dalverix.typerks.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwner

import com.dalverix.typerks.R
import com.dalverix.typerks.models.TutorialPage
import com.dalverix.typerks.models.UIContainer
import com.dalverix.typerks.util.AppLifecycleObserver
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.programKey
import com.dalverix.typerks.util.showTutorial
import com.dalverix.typerks.util.userCVT
import com.dalverix.typerks.util.v3Migration
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.IOException

class SplashActivity : BaseActivity() {
    private val splashDelayMS = 2000L
    /**
     * Bound to the main looper, so the routing runnable runs on the UI thread and onDestroy can
     * cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        createNotificationChannel()

        // The process lifecycle gets this shared observer instance; TutorialActivity adds the same
        // instance.
        val lifecycleObserver = AppLifecycleObserver.INSTANCE
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionTextView = findViewById<TextView>(R.id.version_number)
            // Fills the version_string pattern with the package's versionName. A
            // NameNotFoundException is only logged, and the text stays as laid out.
            val versionString = String.format(
                    resources.getString(R.string.version_string),
                    packageInfo.versionName
            )
            versionTextView.setText(versionString)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Reads the asset one byte at a time until read returns -1. An IOException is logged, and
        // parsing goes on with the bytes gathered so far.
        var inputStream = assets.open("layout.json")
        val buffer = ByteArrayOutputStream()
        try {
            var nRead = inputStream.read()
            while (nRead != -1) {
                buffer.write(nRead)
                nRead = inputStream.read()
            }
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Decodes the bytes with the platform default charset before Gson maps them onto
        // UIContainer.
        val jsonString = buffer.toString()
        val uiContainer = Gson().fromJson(jsonString, UIContainer::class.java)

        // Only a layout with tutorialPages leads to routing; otherwise the error dialog appears
        // and no screen follows.
        if (uiContainer.tutorialPages != null) {
            val prefs: SharedPreferences = getSharedPreferences(
                    PREFS_FILE, Context.MODE_PRIVATE
            )
            // Migration runs before the delayed read, so the runnable sees any values copied from
            // the old store.
            migrateFromV3IfNeeded(prefs)

            val runnable = object : Runnable {
                override fun run() {
                    val cvt = prefs.userCVT
                    val programKey = prefs.programKey
                    // When a program key is stored, it is passed to every URL built below. For
                    // example, key k gives urlExtras {program_key=k}; with no key, urlForId
                    // receives null.
                    var urlExtras: Map<String, String>? = null
                    if (programKey != null) {
                        urlExtras = mapOf(Pair("program_key", programKey))
                    }

                    // The tutorial flag is checked first, so a user still marked for the tutorial
                    // sees it even when a cvt is stored.
                    if (prefs.showTutorial) {
                        this@SplashActivity.showTutorial(
                                uiContainer.tutorialPages,
                                uiContainer.urlForId("signIn", urlExtras),
                                uiContainer.urlForId("createAccount", urlExtras)
                        )
                    } else if (cvt != null) {
                        // Starts from the cvt and then merges program_key, so the authorize URL
                        // gets both, e.g. {cvt=c, program_key=k}.
                        val extras = mutableMapOf<String, String>(
                                Pair("cvt", cvt)
                        )
                        if (urlExtras != null) {
                            for (pair in urlExtras) {
                                extras[pair.key] = pair.value
                            }
                        }

                        // A call_to_action_link extra on the launching intent is forwarded as
                        // target_url, but only on the authorize route.
                        val intentData = this@SplashActivity.getIntent().getStringExtra(
                                "call_to_action_link"
                        )
                        if (intentData != null) {
                            extras["target_url"] = intentData
                        }

                        this@SplashActivity.showWebView(
                                uiContainer.urlForId("authorize", extras)
                        )
                    } else {
                        this@SplashActivity.showWebView(
                                uiContainer.urlForId("createAccount", urlExtras)
                        )
                    }
                    // Finishing after startActivity removes the splash from the back stack, so
                    // Back does not return to it.
                    this@SplashActivity.finish()
                }
            }
            handler.postDelayed(runnable, splashDelayMS)
        } else {
            showLoadError()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash that is gone, or recreated with its own delay, routes no more.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The v3Migration flag set at the end makes later calls return at once. A cvt is copied only
     * when the new store lacks a non-empty one, so present values are never overwritten. A copied
     * cvt also turns the tutorial off.
     */
    private fun migrateFromV3IfNeeded(prefs: SharedPreferences) {
        if (prefs.v3Migration) {
            return
        }

        val v3Prefs = getSharedPreferences("application_settings", Context.MODE_PRIVATE)

        val cvtIsSet = prefs.userCVT
        if (cvtIsSet == null || cvtIsSet.isEmpty()) {
            val v3Cvt = v3Prefs.getString("token", null)
            if (v3Cvt != null) {
                prefs.userCVT = v3Cvt
                //If the user has a CVT in the old prefs, assume they already did the tutorial
                prefs.showTutorial = false
            }
        }

        // Same rule for program_key: a missing or empty value is filled from the old store, and a
        // missing old value leaves it unset.
        val programKeyIsSet = prefs.programKey
        if (programKeyIsSet == null || programKeyIsSet.isEmpty()) {
            val v3Key = v3Prefs.getString("program_key", null)
            if (v3Key != null) {
                prefs.programKey = v3Key
            }
        }
        prefs.v3Migration = true
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance applies to the offers channel, whose id and name come from string
            // resources.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(getString(R.string.notifications_offers_channel_id),
                    getString(R.string.notifications_offers_channel_name), importance)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The pages travel as a Serializable extra; TutorialActivity reads them back as Array<*> and
     * casts each element.
     */
    private fun showTutorial(pages: Array<TutorialPage>, signInUrl: String, createAccountUrl: String) {
        val tutorialIntent = Intent(this, TutorialActivity::class.java)
        tutorialIntent.putExtra("pages", pages)
        tutorialIntent.putExtra("signInUrl", signInUrl)
        tutorialIntent.putExtra("createAccountUrl", createAccountUrl)
        this.startActivity(tutorialIntent)
    }

    private fun showWebView(url: String) {
        // Sends the chosen URL to WebActivity in the url extra.
        val webIntent = Intent(this, WebActivity::class.java)
        webIntent.putExtra("url", url)
        this.startActivity(webIntent)
    }

    /**
     * The dialog has no buttons or listeners, and nothing routes onward after it.
     */
    private fun showLoadError() {
        val dialogueBuilder = AlertDialog.Builder(this)
        dialogueBuilder.setMessage("Failed to load the app data.")
        dialogueBuilder.setTitle("Error")
        val dialog = dialogueBuilder.create()
        dialog.show()
    }


}
