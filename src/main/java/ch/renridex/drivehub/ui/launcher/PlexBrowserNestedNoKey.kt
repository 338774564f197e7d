package ch.renridex.drivehub.ui.launcher

/** Returns null for every item */
private val PlexBrowserNestedNoKey: (Any?) -> Any? = { null }
