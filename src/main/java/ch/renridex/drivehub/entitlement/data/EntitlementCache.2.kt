package ch.renridex.drivehub.entitlement.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore extension scoped to the entitlement preferences file.
 *
 * The delegate creates the DataStore once and reuses it for every access.
 */
internal val Context.entitlementDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "entitlement_prefs")
