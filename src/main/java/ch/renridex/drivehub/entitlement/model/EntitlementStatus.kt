package ch.renridex.drivehub.entitlement.model

/**
 * Represents the current entitlement state of the app.
 *
 * Hierarchy:
 *  - [Unknown]   : State not yet determined.
 *  - [Checking]  : An entitlement verification is in progress.
 *  - [Free]      : Free-tier user.
 *  - [Pro]       : Pro user. [isPro] is true only for this state.
 */
sealed class EntitlementStatus {
    object Unknown : EntitlementStatus()

    object Checking : EntitlementStatus()

    object Free : EntitlementStatus()

    object Pro : EntitlementStatus()

    /**
     * Unknown and Checking also report false, so an undetermined state is treated as not Pro.
     */
    val isPro: Boolean get() = this is Pro
}
