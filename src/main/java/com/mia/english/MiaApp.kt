/*
 * Builds one AppContainer in onCreate and exposes it, read-only, as the process-wide container.
 */
package com.mia.english

import android.app.Application
import com.mia.english.di.AppContainer

class MiaApp : Application() {
    // 进程级单例容器：手动依赖注入。
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
