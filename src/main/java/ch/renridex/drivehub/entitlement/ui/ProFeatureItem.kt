package ch.renridex.drivehub.entitlement.ui

/**
 * Private to this file, and equality compares both title and description.
 */
private data class ProFeatureItem(val title: String, val description: String)
