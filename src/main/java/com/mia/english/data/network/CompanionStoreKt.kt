@file:JvmName("CompanionStoreKt")

package com.mia.english.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 同伴个性化持久化的 preferences DataStore（单例）。 */
internal val Context.companionDataStore: DataStore<Preferences> by preferencesDataStore(name = "doudou_companion")
