package ch.renridex.drivehub.entitlement.ui

/**
 * Internal, so UpgradeScreen can list the features; equality compares both title and description.
 */
internal data class ProFeatureItem(val title: String, val description: String)
