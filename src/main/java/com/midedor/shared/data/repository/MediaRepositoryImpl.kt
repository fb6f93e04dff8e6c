/*
 * Implements the member-less MediaRepository interface, holding a MediaApi given at construction.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.domain.repository.MediaRepository

class MediaRepositoryImpl(
    private val mediaApi: MediaApi,
) : MediaRepository
