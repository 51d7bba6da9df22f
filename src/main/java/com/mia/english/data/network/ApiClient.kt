package com.mia.english.data.network

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.mia.english.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * 全局 API 网络层（单例）：为 `MiaApi` 与流式请求提供客户端，并统一注入鉴权头。
 *
 * 关键点：
 *
 * 1) **BaseUrl 指向后端 API**：Retrofit 基址以 `/api/` 结尾，接口路径为相对路径接续其后。
 *
 * 2) **附加鉴权头**：`Authorization: Bearer <token>`（token 从 [TokenStore] 读出）+
 *    `X-Client`。
 *
 * 3) **Json 配置**：`ignoreUnknownKeys` 容忍后端新增字段；`explicitNulls=false` 让 null 字段
 *    不被序列化；`coerceInputValues` 让无效值/null 回落到默认值，降低缺字段导致的解析崩溃。
 *
 * Token 为空（未登录）或读取失败时不带 Authorization 头。
 */
object ApiClient {

    /**
     * Applies to connect, read and write alike.
     */
    private const val TIMEOUT_SECONDS = 20L

    /** 供 authInterceptor 同步读 token（拦截器非协程上下文）；在 [init] 中接线。 */
    internal lateinit var tokenStore: TokenStore

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /** 在 Application 启动时调用一次，接线 Token 持久化。 */
    fun init(context: Context) {
        tokenStore = TokenStore.get(context)
    }

    /** 鉴权拦截器：读 token 注入 Authorization 头与客户端标识。 */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
        // Blocks the OkHttp call thread until the token is read. runCatching also covers
        // tokenStore not yet set by init(), so any failure or an empty token just sends the
        // request without Authorization.
        val token = runCatching { runBlocking { tokenStore.token() } }.getOrNull()
        if (!token.isNullOrEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
        builder.header("X-Client", "doudou-android/0.7.28")
        chain.proceed(builder.build())
    }

    private fun client(): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // 仅 DEBUG 打印基本信息（方法+URL+状态码+耗时）。
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
            else HttpLoggingInterceptor.Level.NONE
        }
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()
    }

    /**
     * Volatile so the unlocked fast-path read sees an instance published fully by another thread.
     */
    @Volatile
    private var api: MiaApi? = null

    @Volatile
    private var retrofit: Retrofit? = null

    /** 获取（懒加载）REST API。 */
    fun api(): MiaApi {
        api?.let { return it }
        synchronized(this) {
            // Second check under the lock, so threads that waited on the first call reuse its
            // instance instead of building another.
            api?.let { return it }
            val r = Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client())
                .addConverterFactory(
                    json.asConverterFactory("application/json".toMediaType())
                )
                .build()
            retrofit = r
            val created = r.create(MiaApi::class.java)
            api = created
            return created
        }
    }

    /** 流式请求用的 OkHttpClient（读超时放宽到 0，保持长连）。 */
    fun streamClient(): OkHttpClient = client().newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The one place the base URL is read, for api() and the stream client alike. It ends in "/api/"
     * so relative endpoint paths resolve beneath it: the setting `mia.apiBaseUrl` (a system
     * property, which the start command and the tests point at the stub server) when given, else
     * BuildConfig.API_BASE_URL.
     */
    fun baseUrl(): String =
        System.getProperty("mia.apiBaseUrl")?.takeIf { it.isNotBlank() } ?: BuildConfig.API_BASE_URL

    fun json(): Json = json
}
