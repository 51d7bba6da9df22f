/*
 * Keeps one quiz progress snapshot as a JSON string under a single key in a Preferences DataStore,
 * and each save replaces it. The companion's get hands out one shared instance, so all callers
 * read and write the same stored value.
 */
package com.mia.english.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

private val Context.quizProgressDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "doudou_quiz_progress",
)

class QuizProgressStore(
    private val context: Context,
) : QuizProgressPrefs {

    // With ignoreUnknownKeys, stored JSON that has fields the snapshot lacks still decodes, and
    // encodeDefaults writes default-valued fields too.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun save(snapshot: QuizProgressSnapshot) {
        context.quizProgressDataStore.edit { prefs ->
            prefs[Keys.SNAPSHOT] = json.encodeToString(QuizProgressSnapshot.serializer(), snapshot)
        }
    }

    // Returns null when nothing is stored or the stored value cannot be decoded.
    override suspend fun load(): QuizProgressSnapshot? {
        // first() takes the current preferences once instead of collecting the flow.
        val raw = context.quizProgressDataStore.data.first()[Keys.SNAPSHOT] ?: return null
        return runCatching { json.decodeFromString(QuizProgressSnapshot.serializer(), raw) }.getOrNull()
    }

    override suspend fun clear() {
        context.quizProgressDataStore.edit { prefs ->
            prefs.remove(Keys.SNAPSHOT)
        }
    }

    private object Keys {
        val SNAPSHOT = stringPreferencesKey("snapshot")
    }

    companion object {
        @Volatile
        private var instance: QuizProgressStore? = null

        fun get(context: Context): QuizProgressStore {
            // The volatile read skips locking once set, and the second check inside synchronized
            // stops two threads from both creating a store.
            return instance ?: synchronized(this) {
                // Holding applicationContext keeps the singleton from retaining whatever context
                // the caller passed.
                instance ?: QuizProgressStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
