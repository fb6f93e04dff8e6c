package com.midedor.shared.domain.repository

/** Media uploads; the chat screen uploads through the app's MediaUploader. */
interface MediaRepository
