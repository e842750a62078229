/*
 * Decides each incoming call from the two flags written by CallScreeningModule. If blocking is
 * off, the call is allowed. If blocking is on but the user is not premium, both flags are reset to
 * false and the call is allowed. Otherwise the number is looked up in the device contacts, and the
 * call is allowed only if at least one contact matches. Every branch ends in exactly one respond
 * call.
 */
package com.dorvomex

import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

class MyCallScreeningService : CallScreeningService() {
    private val TAG = "MyCallScreenService"
    private val PREFS = "CallScreenPrefs"
    private val KEY_ENABLED = "blockingEnabled"
    private val KEY_PREMIUM = "premiumUser"

    override fun onScreenCall(callDetails: Call.Details) {
        // A null handle becomes an empty string; for a handle like tel:+15551234 the
        // scheme-specific part is "+15551234".
        val number = callDetails.handle?.schemeSpecificPart ?: ""
        Log.d(TAG, "onScreenCall: chamada recebida de $number")
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        val premium = prefs.getBoolean(KEY_PREMIUM, false)

        // Se o bloqueio está desativado, permita todas as chamadas
        if (!enabled) {
            Log.d(TAG, "bloqueio DESATIVADO, permitindo chamada")
            return respond(callDetails, true)
        }

        // Se não é premium, desative o bloqueio e permita todas as chamadas
        if (!premium) {
            Log.d(TAG, "usuário NÃO é premium, desativando bloqueio e permitindo chamada")
            // Desativa o bloqueio automaticamente
            prefs.edit()
                .putBoolean(KEY_PREMIUM, false)
                .putBoolean(KEY_ENABLED, false)
                .apply()
            return respond(callDetails, true)
        }

        // Usuário é premium e bloqueio está ativo
        // Consulta os contatos do dispositivo
        val lookupUri: Uri =
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        // A null cursor becomes false through == true, so a failed lookup counts as "not in
        // contacts" and blocks. use() closes the cursor.
        val inContacts = contentResolver.query(lookupUri, arrayOf("_id"), null, null, null)
            ?.use { cursor -> cursor.moveToFirst() } == true

        if (inContacts) {
            Log.d(TAG, "número EM contatos, permitindo $number")
            respond(callDetails, true)
        } else {
            Log.d(TAG, "número NÃO em contatos, bloqueando $number")
            respond(callDetails, false)
        }
    }

    private fun respond(callDetails: Call.Details, allow: Boolean) {
        // One boolean drives all four flags: allow=false disallows and rejects the call and hides
        // it from the call log and notifications; allow=true clears them all, so the call rings
        // normally.
        val resp = CallScreeningService.CallResponse.Builder()
            .setDisallowCall(!allow)
            .setRejectCall(!allow)
            .setSkipCallLog(!allow)
            .setSkipNotification(!allow)
            .build()
        respondToCall(callDetails, resp)
        Log.d(TAG, "respondToCall: allow=$allow")
    }
}
