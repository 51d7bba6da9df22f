/*
 * Builds the app's shared stores and repositories from the Application, then starts the network
 * client and registers itself with Locator so other code can reach these objects without passing
 * them around.
 */
package com.mia.english.di

import android.app.Application
import com.mia.english.data.network.ApiClient
import com.mia.english.data.network.CompanionStore
import com.mia.english.data.network.QuizProgressStore
import com.mia.english.data.network.TokenStore
import com.mia.english.data.repo.AuthRepository
import com.mia.english.data.repo.MiaRepository

class AppContainer(val application: Application) {
    val tokenStore: TokenStore = TokenStore.get(application)
    val companionStore: CompanionStore = CompanionStore.get(application)
    val quizProgressStore: QuizProgressStore = QuizProgressStore.get(application)

    /**
     * AuthRepository gets the same TokenStore instance this container holds.
     */
    val authRepository: AuthRepository = AuthRepository(tokenStore)
    val doudouRepository: MiaRepository = MiaRepository()

    init {
        ApiClient.init(application)
        // Install runs last in init, after every property above is assigned, so Locator never
        // hands out a half-built container.
        Locator.install(this)
    }
}
