/*
 * Tests the call screening module under Robolectric with helpers that the example runner shares.
 * module builds the module through the package, blockingEnabled turns its promise into a return
 * value, and screen feeds one incoming call to the app's screening service. Screening depends on
 * module state, so each test drives the module before it screens.
 */
package com.dorvomex

import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.CallScreeningService
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import stubs.ContactsProvider

val app: Application get() = RuntimeEnvironment.getApplication()

fun module() = CallScreeningPackage().createNativeModules(BridgeReactContext(app))[0] as CallScreeningModule

fun CallScreeningModule.blockingEnabled(): Any? {
    var result: Any? = null
    // The value is kept only if isBlockingEnabled resolves before it returns; otherwise the helper
    // gives null.
    isBlockingEnabled(PromiseImpl({ result = it[0] }, null))
    return result
}

fun screen(number: String?): CallScreeningService.CallResponse {
    // single fails unless exactly one service in this package handles the screening interface and
    // requires BIND_SCREENING_SERVICE.
    val name = app.packageManager.queryIntentServices(Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        .single { it.serviceInfo.permission == android.Manifest.permission.BIND_SCREENING_SERVICE }.serviceInfo.name
    val service = Robolectric.setupService(Class.forName(name).asSubclass(CallScreeningService::class.java))
    // A null number builds a call with no handle.
    service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(number?.let { Uri.parse("tel:$it") }).build())
    // Reads what the service last passed to respondToCall; get throws if it never responded.
    return shadowOf(service).lastRespondToCallInput.get().callResponse
}

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    private val module = module()

    @Test
    fun enableAndDisableBlocking() {
        assertEquals(false, module.blockingEnabled())
        module.enableBlocking()
        assertEquals(true, module.blockingEnabled())
        module.disableBlocking()
        assertEquals(false, module.blockingEnabled())
    }

    @Test
    fun openDeviceSettingsFallsBackToAppList() {
        module.openDeviceSettings()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        // With checkActivities on, Robolectric throws for intents that no activity resolves; only
        // the app settings list is made resolvable, so the module must start that one.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APPLICATION_SETTINGS), ResolveInfo())
        module.openDeviceSettings()
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun screenBlocksNumbersNotInContactsForPremiumOnly() {
        // One contact is stored: +16505550100 matches it although it is written differently, and
        // +16505550199 does not.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY).numbers += "(650) 555-0100"
        module.setPremium(true)
        assertFalse(screen("+16505550199").disallowCall)
        module.enableBlocking()
        assertFalse(screen("+16505550100").disallowCall)
        val response = screen("+16505550199")
        assertTrue(response.disallowCall && response.rejectCall && response.skipCallLog && response.skipNotification)
        assertTrue(screen(null).disallowCall)
        module.setPremium(false)
        assertFalse(screen("+16505550199").disallowCall)
        // Turning premium off also reports blocking as disabled.
        assertEquals(false, module.blockingEnabled())
    }
}
