/*
 * Exercises the app lock (setting a PIN, a mismatched repeat, a wrong PIN after restart, biometric
 * unlock), the offline banner, notification channels and registration of the push token.
 * Robolectric shadows fake biometric support, connectivity changes and the biometric prompt. The
 * PIN tests start with setUpPin, which sets whether the shadow BiometricManager reports that
 * authentication is possible and then goes as a guest to the PIN setup screen.
 */
package com.midedor.app.security

import android.app.NotificationManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import com.midedor.app.AppTest
import com.midedor.app.notification.MidedorFirebaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog

class LockJobsTest : AppTest() {
    /**
     * Each digit is tapped by its text, so each keypad button must show its digit as text.
     */
    private fun enter(pin: String) = pin.forEach { tap(it.toString()) }

    private fun setUpPin(biometrics: Boolean) {
        // Set before the setup flow, so that whether biometrics are offered follows this flag.
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        tap("Продолжить как гость")
        tap("Профиль")
        scrollTo("Установить PIN-код")
        tap("Установить PIN-код")
        waitFor("Придумайте PIN-код")
    }

    @Test
    fun pinIsSetThenTheAppStartsLocked() {
        setUpPin(biometrics = false)
        enter("1234")
        waitFor("Повторите PIN-код")
        enter("5678")
        waitFor("PIN-коды не совпадают")
        // After the mismatch the PIN is entered twice more, so setup starts again from the first
        // entry.
        enter("1234")
        enter("1234")
        waitFor("Изменить PIN-код")

        restartApp()
        // After the restart the app opens on the lock screen, and a wrong PIN must be refused
        // before the right one unlocks it.
        waitFor("Введите PIN-код")
        enter("9999")
        waitFor("Неверный PIN-код")
        enter("1234")
        waitGone("Введите PIN-код")
        assertTrue(has("Продолжить как гость"))
    }

    @Test
    fun biometricsAreEnabledAndUnlock() {
        setUpPin(biometrics = true)
        enter("2468")
        enter("2468")
        // The offer to turn on biometrics appears here because setUpPin reported biometrics as
        // available.
        tap("Включить")
        waitFor("Изменить PIN-код")

        restartApp()
        waitFor("Введите PIN-код")
        assertTrue(has("Вход по отпечатку"))
        // Waits until the prompt exists, because a successful authentication can only be sent to a
        // prompt that is shown.
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitGone("Введите PIN-код")
    }

    @Test
    fun offlineBannerFollowsConnectivity() {
        val connectivity = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        // Every registered network callback is told that the active network was lost; the banner
        // must also stay after moving into the app as a guest.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        waitFor("Нет подключения к интернету")
        tap("Продолжить как гость")
        waitFor("Лента")
        assertTrue(has("Нет подключения к интернету"))
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        waitGone("Нет подключения к интернету")
    }

    @Test
    fun notificationChannelsAndPushToken() {
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)!!
        // Exactly these three channel ids must exist at start, before anyone signs in.
        assertEquals(setOf("midedor_default", "midedor_chat", "midedor_feed"), notifications.notificationChannels.map { it.id }.toSet())

        signIn("maria@midedor.test", "maria123")
        val service = MidedorFirebaseService()
        // The service is created directly, and the token must reach the signed-in user's record
        // with the platform "android" within 5 s.
        service.onNewToken("push-token-1")
        compose.waitUntil(5_000) { stub.state.users.getValue("u-maria").pushTokens["push-token-1"] == "android" }

        // Each notification type must go to its channel; the check reads the last log line tagged
        // MidedorFCM, so it depends on that line naming the channel in brackets.
        listOf("chat_message" to "midedor_chat", "post_like" to "midedor_feed", "system" to "midedor_default").forEach { (type, channel) ->
            service.showNotification("Заголовок", "Текст", mapOf("type" to type))
            assertTrue(ShadowLog.getLogsForTag("MidedorFCM").last().msg.contains("[$channel]"))
        }
    }
}
