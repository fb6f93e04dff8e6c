/*
 * Declares a Koin module that registers two context-dependent singletons and the app's view
 * models, each built from constructor arguments that Koin resolves by type with get().
 * androidContext() only works if Koin was started with an Android context.
 */
package com.midedor.app.di

import com.midedor.app.network.NetworkMonitor
import com.midedor.app.security.AppLockManager
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val androidViewModelsModule = module {
    // Singleton components needing Context
    single { NetworkMonitor(androidContext()) }
    // A single definition keeps one instance per Koin container, so AppLockViewModel below
    // receives this same AppLockManager.
    single { AppLockManager(androidContext()) }

    // Unlike single, a viewModel definition is created per ViewModelStoreOwner and kept across
    // configuration changes. Each get() fails at that moment if no definition of the needed type
    // is loaded.
    viewModel {
        AuthViewModel(
            loginUseCase = get(),
            registerUseCase = get(),
            logoutUseCase = get(),
            checkVerificationUseCase = get(),
            checkPendingCredentialsUseCase = get(),
            authRepository = get(),
            webSocketManager = get(),
        )
    }
    viewModel {
        FeedViewModel(
            getFeedUseCase = get(),
            getPostUseCase = get(),
            likePostUseCase = get(),
            getCommentsUseCase = get(),
            addCommentUseCase = get(),
        )
    }
    viewModel { ChatListViewModel(getChannelsUseCase = get()) }
    viewModel {
        ChatRoomViewModel(
            getMessagesUseCase = get(),
            sendMessageUseCase = get(),
            observeMessagesUseCase = get(),
            chatRepository = get(),
            webSocketManager = get(),
        )
    }
    viewModel { ProfileViewModel(getProfileUseCase = get(), updateProfileUseCase = get(), getSessionsUseCase = get(), deleteSessionUseCase = get()) }
    viewModel { AdminViewModel(adminApi = get()) }
    // The context passed here is the one registered at Koin startup.
    viewModel { AppLockViewModel(appLockManager = get(), context = androidContext()) }
}
