/*
 * Builds the Koin module that wires the shared layer: one Json configuration, token storage and a
 * database created through platform factories, an HTTP client with one wrapper per API area, a
 * WebSocket manager, repositories bound to their domain interfaces, and use cases. Each single is
 * built on first request and reused afterwards, so all repositories share one ApiClient, database
 * and WebSocketManager. Use cases are rebuilt on every injection. TokenStorageFactory and
 * DatabaseDriverFactory are not declared here, so another module loaded into the same Koin graph
 * must provide them.
 */
package com.midedor.shared.di

import com.midedor.shared.data.api.AdminApi
import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.AuthApi
import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.FeedApi
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.data.repository.AuthRepositoryImpl
import com.midedor.shared.data.repository.ChatRepositoryImpl
import com.midedor.shared.data.repository.FeedRepositoryImpl
import com.midedor.shared.data.repository.MediaRepositoryImpl
import com.midedor.shared.data.repository.ProfileRepositoryImpl
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.storage.TokenStorageFactory
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.repository.FeedRepository
import com.midedor.shared.domain.repository.MediaRepository
import com.midedor.shared.domain.repository.ProfileRepository
import com.midedor.shared.domain.usecase.auth.CheckPendingCredentialsUseCase
import com.midedor.shared.domain.usecase.auth.CheckVerificationUseCase
import com.midedor.shared.domain.usecase.auth.DeleteSessionUseCase
import com.midedor.shared.domain.usecase.auth.GetSessionsUseCase
import com.midedor.shared.domain.usecase.auth.LoginUseCase
import com.midedor.shared.domain.usecase.auth.LogoutUseCase
import com.midedor.shared.domain.usecase.auth.RefreshTokenUseCase
import com.midedor.shared.domain.usecase.auth.RegisterUseCase
import com.midedor.shared.domain.usecase.chat.GetChannelsUseCase
import com.midedor.shared.domain.usecase.chat.GetMessagesUseCase
import com.midedor.shared.domain.usecase.chat.ObserveMessagesUseCase
import com.midedor.shared.domain.usecase.chat.SendMessageUseCase
import com.midedor.shared.domain.usecase.feed.AddCommentUseCase
import com.midedor.shared.domain.usecase.feed.GetCommentsUseCase
import com.midedor.shared.domain.usecase.feed.GetFeedUseCase
import com.midedor.shared.domain.usecase.feed.GetPostUseCase
import com.midedor.shared.domain.usecase.feed.LikePostUseCase
import com.midedor.shared.domain.usecase.profile.GetProfileUseCase
import com.midedor.shared.domain.usecase.profile.UpdateProfileUseCase

import kotlinx.serialization.json.Json

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Both URLs are captured by the ApiClient and WebSocketManager definitions below, so they must be
 * chosen before the module is built and cannot change while that graph is running.
 */
fun sharedModule(
    baseUrl: String = "http://localhost:3000",
    wsUrl: String = "ws://localhost:8080/ws",
): Module = module {

    // ─── Serialization ────────────────────────────────────────────────────────
    single {
        // This one instance is what every get() of type Json in this module resolves to.
        Json {
            // Fields sent by the server that a model lacks are skipped instead of failing the
            // decode.
            ignoreUnknownKeys = true
            // Lenient parsing accepts loosely formatted input, such as unquoted strings, that
            // strict mode rejects.
            isLenient = true
            // Properties left at their default values are still written into encoded request
            // bodies.
            encodeDefaults = true
            prettyPrint = false
            // A null for a non-nullable field that has a default, or an unknown enum value, falls
            // back to that default instead of throwing.
            coerceInputValues = true
        }
    }

    // ─── Storage ──────────────────────────────────────────────────────────────
    single { get<TokenStorageFactory>().create() }

    // ─── Database ─────────────────────────────────────────────────────────────
    single { MidedorDatabase(get<DatabaseDriverFactory>().create()) }

    // ─── API Clients ──────────────────────────────────────────────────────────
    single { ApiClient(baseUrl, get()) }
    // Each API wrapper receives the same ApiClient singleton, so all of them use the baseUrl
    // passed to this module.
    single { AuthApi(get()) }
    single { FeedApi(get()) }
    single { ChatApi(get()) }
    single { MediaApi(get()) }
    single { ProfileApi(get()) }
    single { AdminApi(get()) }

    // ─── WebSocket ────────────────────────────────────────────────────────────
    single { WebSocketManager(wsUrl, get(), get()) }

    // ─── Repositories ─────────────────────────────────────────────────────────
    single<AuthRepository> { AuthRepositoryImpl(get(), get(), get(), get()) }
    // Each get() is resolved by the type of the matching constructor parameter. A parameter type
    // with no definition in the graph fails when this repository is first requested.
    single<FeedRepository> { FeedRepositoryImpl(get(), get(), get()) }
    single<ChatRepository> { ChatRepositoryImpl(get(), get(), get(), get(), get()) }
    single<ProfileRepository> { ProfileRepositoryImpl(get(), get()) }
    single<MediaRepository> { MediaRepositoryImpl(get()) }

    // ─── Use Cases ────────────────────────────────────────────────────────────
    factory { LoginUseCase(get()) }
    // Being factories, these give a fresh use case per injection, but each one resolves the same
    // repository singleton.
    factory { RegisterUseCase(get()) }
    factory { LogoutUseCase(get()) }
    factory { RefreshTokenUseCase(get()) }
    factory { CheckVerificationUseCase(get()) }
    factory { CheckPendingCredentialsUseCase(get()) }
    factory { GetSessionsUseCase(get()) }
    factory { DeleteSessionUseCase(get()) }

    factory { GetFeedUseCase(get()) }
    factory { GetPostUseCase(get()) }
    factory { LikePostUseCase(get()) }
    factory { GetCommentsUseCase(get()) }
    factory { AddCommentUseCase(get()) }

    factory { GetChannelsUseCase(get()) }
    factory { GetMessagesUseCase(get()) }
    factory { SendMessageUseCase(get()) }
    factory { ObserveMessagesUseCase(get()) }

    // These resolve ProfileRepository by its interface type. The repository is registered only
    // under that interface, so asking for ProfileRepositoryImpl directly would find no definition.
    factory { GetProfileUseCase(get()) }
    factory { UpdateProfileUseCase(get()) }
}
