package ch.renridex.drivehub.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The shared layout-auth preferences DataStore. */
internal val Context.layoutAuthDataStore: DataStore<Preferences> by preferencesDataStore(name = "layout_auth")
