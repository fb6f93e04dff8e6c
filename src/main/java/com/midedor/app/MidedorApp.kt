/*
 * Sets up the process once at start: it picks the server URLs from system properties or fixed
 * defaults, starts Koin with three modules, then creates the notification channels.
 */
package com.midedor.app

import android.app.Application
import android.app.NotificationManager
import com.midedor.app.di.androidViewModelsModule
import com.midedor.app.notification.MidedorFirebaseService
import com.midedor.shared.di.platformModule
import com.midedor.shared.di.sharedModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class MidedorApp : Application() {
    /** The server; the setting midedor.baseUrl (a Java system property) points it elsewhere. */
    lateinit var baseUrl: String
        private set

    override fun onCreate() {
        super.onCreate()
        // Must run before startKoin, which passes baseUrl to sharedModule; reading a lateinit
        // property before it is set throws.
        baseUrl = System.getProperty("midedor.baseUrl") ?: "https://server.example"
        // Kept local, unlike baseUrl; only the property midedor.wsUrl overrides this default.
        val wsUrl = System.getProperty("midedor.wsUrl") ?: "wss://server.example/ws"

        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@MidedorApp)
            modules(
                platformModule(),
                sharedModule(baseUrl, wsUrl),
                androidViewModelsModule
            )
        }

        MidedorFirebaseService().ensureNotificationChannels(getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
    }
}
