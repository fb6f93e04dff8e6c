package com.midedor.app

import android.app.Application
import com.midedor.app.di.androidViewModelsModule
import com.midedor.shared.di.platformModule
import com.midedor.shared.di.sharedModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class MidedorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val baseUrl = "https://server.example"
        val wsUrl = "wss://server.example/ws"

        // Started in Application.onCreate so every module is registered before any activity
        // requests a dependency; a second startKoin call in this process would throw.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@MidedorApp)
            modules(
                platformModule(),
                sharedModule(baseUrl, wsUrl),
                androidViewModelsModule
            )
        }
    }
}
