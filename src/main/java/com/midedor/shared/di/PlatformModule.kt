package com.midedor.shared.di

import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.data.storage.TokenStorageFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Android pieces that sharedModule leaves out: token storage and the SQLite driver.
 */
fun platformModule(): Module = module {
    single { TokenStorageFactory(androidContext()) }
    single { DatabaseDriverFactory(androidContext()) }
}
