package com.midedor.app.ui.components

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus

enum class BadgeType { DOCTOR, ADMIN, USER, MODERATOR, VERIFIED, PENDING, BANNED }

/** The role badge, then the status badge; guests and rejected users have none of their own. */
fun User.badges(): List<BadgeType> = listOfNotNull(
    when (role) {
        UserRole.ADMIN -> BadgeType.ADMIN
        UserRole.MODERATOR -> BadgeType.MODERATOR
        UserRole.USER -> BadgeType.USER
        UserRole.GUEST -> null
    },
    when (verificationStatus) {
        VerificationStatus.VERIFIED -> BadgeType.VERIFIED
        VerificationStatus.PENDING -> BadgeType.PENDING
        VerificationStatus.REJECTED -> null
    },
)
