/*
 * Exposes a call-blocking switch and a premium flag to React Native JavaScript under the module
 * name "CallScreening", storing both in a private SharedPreferences file. It also offers a
 * shortcut to the system default-apps settings screen. The setters write with apply(), and
 * isBlockingEnabled reads the value back through a Promise. The file name and keys here must stay
 * equal to the string literals that MyCallScreeningService reads, because that service decides
 * each call from them.
 */
package com.dorvomex

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CallScreeningModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val TAG = "CallScreeningModule"
    /**
     * Same preference file that the screening service opens by the literal "CallScreenPrefs", so
     * renaming it here silently disconnects the two.
     */
    private val prefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getName() = "CallScreening"

    @ReactMethod
    fun enableBlocking() {
        Log.d(TAG, "enableBlocking")
        // apply() updates the in-memory map at once and persists in the background, so an
        // immediate isBlockingEnabled call already sees true.
        prefs.edit().putBoolean(KEY_ENABLED, true).apply()
    }

    @ReactMethod
    fun disableBlocking() {
        Log.d(TAG, "disableBlocking")
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()
    }

    @ReactMethod
    fun isBlockingEnabled(promise: Promise) {
        try {
            // A key that was never written reads as false, so blocking starts off until JavaScript
            // enables it.
            val enabled = prefs.getBoolean(KEY_ENABLED, false)
            Log.d(TAG, "isBlockingEnabled -> $enabled")
            promise.resolve(enabled)
        } catch (e: Exception) {
            promise.reject("ERR_BLOCK_STATE", "Falha ao obter estado de bloqueio", e)
        }
    }

    @ReactMethod
    fun setPremium(isPremium: Boolean) {
        Log.d(TAG, "setPremium -> $isPremium")
        // Clearing premium here leaves blockingEnabled untouched; the service resets that flag
        // itself on the next screened call.
        prefs.edit().putBoolean(KEY_PREMIUM, isPremium).apply()
    }

    @ReactMethod
    fun openDeviceSettings() {
        Log.d(TAG, "openDeviceSettings() called - abrindo tela de aplicativos padrão")
        
        try {
            // Tenta abrir as configurações de aplicativos padrão
            val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply {
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
        } catch (e: Exception) {
            // Reached when the default-apps screen cannot be opened; the caller gets no result
            // either way, since this method returns nothing.
            Log.e(TAG, "Erro ao abrir aplicativos padrão, fallback para lista de apps", e)
            // Fallback para a lista de aplicativos instalados
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactApplicationContext.startActivity(intent)
            } catch (e2: Exception) {
                Log.e(TAG, "Erro ao abrir lista de aplicativos", e2)
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "CallScreenPrefs"
        private const val KEY_ENABLED = "blockingEnabled"
        private const val KEY_PREMIUM = "premiumUser"
    }
}
