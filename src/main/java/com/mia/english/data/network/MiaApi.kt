/*
 * Declares the app's HTTP endpoints as a Retrofit service interface, where each suspend function
 * performs one request and returns the decoded body. Most calls wrap their payload in ApiEnvelope,
 * while the auth, SMS, speech-recognition and notice calls return their own top-level types, and
 * the chat call returns the raw body. Paths are relative, so Retrofit resolves them against the
 * base URL the builder was given. The interface holds no state of its own, so tokens or session
 * headers must come from the client that builds it. No method returns Response, so a non-2xx
 * status is thrown from the suspend call as an HttpException instead of being returned as a value.
 */
package com.mia.english.data.network

import com.mia.english.data.model.ApiEnvelope
import com.mia.english.data.model.AppVersionData
import com.mia.english.data.model.AsrRequest
import com.mia.english.data.model.AsrResponse
import com.mia.english.data.model.AuthResponse
import com.mia.english.data.model.ChatStreamRequest
import com.mia.english.data.model.DeletedDto
import com.mia.english.data.model.ErrorListData
import com.mia.english.data.model.ErrorUploadRequest
import com.mia.english.data.model.ErrorUploadResponse
import com.mia.english.data.model.GraphDto
import com.mia.english.data.model.InviteCodeDto
import com.mia.english.data.model.LearnerCardData
import com.mia.english.data.model.LearnerCardPutRequest
import com.mia.english.data.model.LearnerStageData
import com.mia.english.data.model.LearningEventRequest
import com.mia.english.data.model.LibraryItemsData
import com.mia.english.data.model.LibraryUnitDetailDto
import com.mia.english.data.model.LibraryUnitsData
import com.mia.english.data.model.LoginRequest
import com.mia.english.data.model.MarkReadRequest
import com.mia.english.data.model.MemberStatusDto
import com.mia.english.data.model.MyWordActionData
import com.mia.english.data.model.MyWordAddRequest
import com.mia.english.data.model.MyWordStarRequest
import com.mia.english.data.model.MyWordsData
import com.mia.english.data.model.NextPreviewData
import com.mia.english.data.model.NoticesResponse
import com.mia.english.data.model.OrderCreateRequest
import com.mia.english.data.model.OrderCreateResponse
import com.mia.english.data.model.OrderStatusDto
import com.mia.english.data.model.ParentSettingsDto
import com.mia.english.data.model.PayCreateRequest
import com.mia.english.data.model.PayCreateResponse
import com.mia.english.data.model.PlanTodayData
import com.mia.english.data.model.PlansData
import com.mia.english.data.model.PracticeRequest
import com.mia.english.data.model.PracticeResultDto
import com.mia.english.data.model.ProfileSummaryData
import com.mia.english.data.model.ProgressAnchorData
import com.mia.english.data.model.ProgressAnchorPutRequest
import com.mia.english.data.model.PronounceRequest
import com.mia.english.data.model.PronounceResultDto
import com.mia.english.data.model.QuizSubmitData
import com.mia.english.data.model.QuizSubmitRequest
import com.mia.english.data.model.ReferralBindRequest
import com.mia.english.data.model.RegisterRequest
import com.mia.english.data.model.ReviewDueData
import com.mia.english.data.model.ReviewResultDto
import com.mia.english.data.model.ReviewResultRequest
import com.mia.english.data.model.SendCodeRequest
import com.mia.english.data.model.SendCodeResponse
import com.mia.english.data.model.SmsLoginRequest
import com.mia.english.data.model.SrsDueData
import com.mia.english.data.model.SrsEnrollRequest
import com.mia.english.data.model.SrsEnrolledData
import com.mia.english.data.model.SrsSubmitRequest
import com.mia.english.data.model.SrsSubmitResultDto
import com.mia.english.data.model.SrsSummaryData
import com.mia.english.data.model.StageOverrideRequest
import com.mia.english.data.model.StatsDto
import com.mia.english.data.model.TextbookAlignmentData
import com.mia.english.data.model.TextbookEditionsData
import com.mia.english.data.model.TtsRequest
import com.mia.english.data.model.TtsResultDto
import com.mia.english.data.model.UnitDto
import com.mia.english.data.model.UnitsData
import com.mia.english.data.model.UserEnvelope
import com.mia.english.data.model.VersionsData
import com.mia.english.data.model.WeeklyReportData
import com.mia.english.data.model.WordsData
import kotlinx.serialization.json.JsonElement
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit implements this interface as a runtime proxy. Kotlin fills in default arguments at the
 * call site before the proxy sees the call, so a defaulted non-null query such as a page number is
 * always present in the URL.
 */
interface MiaApi {

    /**
     * Returns UserEnvelope directly rather than ApiEnvelope, so the JSON converter expects that
     * type's shape at the top level of the response.
     */
    @GET("auth/me")
    suspend fun me(): UserEnvelope

    /**
     * Register, password login and SMS login all decode into AuthResponse, so one handler can
     * process the result of any of the three.
     */
    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * Returns SendCodeResponse unwrapped; callers check its own fields rather than an envelope.
     */
    @POST("sms/send")
    suspend fun sendSmsCode(@Body body: SendCodeRequest): SendCodeResponse

    @POST("auth/sms-login")
    suspend fun smsLogin(@Body body: SmsLoginRequest): AuthResponse

    /**
     * From here on, responses are wrapped in ApiEnvelope, and callers unwrap its data after the
     * call returns.
     */
    @GET("advisor-member/status")
    suspend fun memberStatus(): ApiEnvelope<MemberStatusDto>

    /** 顾问会员套餐 */
    @GET("advisor-member/plans")
    suspend fun memberPlans(): ApiEnvelope<PlansData>

    /** 拉取会员购买二维码 */
    @POST("pay/create")
    suspend fun payCreate(@Body body: PayCreateRequest): ApiEnvelope<PayCreateResponse>

    /**
     * Both this call and payCreate are plain POSTs; nothing in this interface ties one to the
     * other or fixes their order.
     */
    @POST("orders/create")
    suspend fun createOrder(@Body body: OrderCreateRequest): ApiEnvelope<OrderCreateResponse>

    /** 套餐订单状态 */
    @GET("orders/status")
    suspend fun ordersStatus(): ApiEnvelope<List<OrderStatusDto>>

    @GET("doudou/profile/summary")
    suspend fun profileSummary(): ApiEnvelope<ProfileSummaryData>

    @GET("doudou/progress/next-preview")
    suspend fun nextPreview(): ApiEnvelope<NextPreviewData>

    @POST("mia/quiz-submit")
    suspend fun quizSubmit(@Body body: QuizSubmitRequest): ApiEnvelope<QuizSubmitData>

    /**
     * Both names are nullable, and Retrofit drops a query whose value is null. Calling
     * weeklyReport() with no arguments sends no query string, and passing only childName adds just
     * that one parameter.
     */
    @GET("doudou/report/weekly")
    suspend fun weeklyReport(
        @Query("childName") childName: String? = null,
        @Query("parentName") parentName: String? = null,
    ): ApiEnvelope<WeeklyReportData>

    @POST("doudou/my/words")
    suspend fun addMyWord(@Body body: MyWordAddRequest): ApiEnvelope<MyWordActionData>

    /**
     * Retrofit percent-encodes path values by default, so a word containing a space or slash stays
     * inside one path segment instead of altering the URL structure.
     */
    @DELETE("doudou/my/words/{word}")
    suspend fun deleteMyWord(@Path("word") word: String): ApiEnvelope<MyWordActionData>

    @POST("doudou/my/words/star")
    suspend fun starMyWord(@Body body: MyWordStarRequest): ApiEnvelope<MyWordActionData>

    /**
     * The filters source, keyword and star are omitted when null, but page and pageSize are always
     * sent. With the defaults, a call asks for page 1 with 20 items per page.
     */
    @GET("doudou/my/words")
    suspend fun myWords(
        @Query("source") source: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("star") star: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiEnvelope<MyWordsData>

    /**
     * The data is typed as a bare JsonElement, so callers get the envelope but must read any
     * payload fields by hand.
     */
    @POST("doudou/my/words/rebuild")
    suspend fun rebuildMyWords(): ApiEnvelope<JsonElement>

    @GET("doudou/textbook/editions")
    suspend fun textbookEditions(): ApiEnvelope<TextbookEditionsData>

    /**
     * Each of version, grade and term is sent only when non-null, so any subset can be used as a
     * filter.
     */
    @GET("doudou/textbook/units")
    suspend fun textbookUnits(
        @Query("version") version: String? = null,
        @Query("grade") grade: String? = null,
        @Query("term") term: String? = null,
    ): ApiEnvelope<UnitsData>

    /**
     * The unit id is a String path segment and is encoded the same way as the word in
     * deleteMyWord.
     */
    @GET("doudou/textbook/unit/{unitId}")
    suspend fun textbookUnit(@Path("unitId") unitId: String): ApiEnvelope<UnitDto>

    @GET("doudou/textbook/words/{unitId}")
    suspend fun textbookWords(@Path("unitId") unitId: String): ApiEnvelope<WordsData>

    @GET("doudou/textbook/versions")
    suspend fun bookVersions(): ApiEnvelope<VersionsData>

    /**
     * Uses the same nullable-query rule as textbookUnits, but its first filter is named edition
     * instead of version.
     */
    @GET("doudou/textbook/alignment")
    suspend fun textbookAlignment(
        @Query("edition") edition: String? = null,
        @Query("grade") grade: String? = null,
        @Query("term") term: String? = null,
    ): ApiEnvelope<TextbookAlignmentData>

    /**
     * A ResponseBody return skips the JSON converter, so the caller receives the chat output bytes
     * as sent and must parse them itself.
     */
    @POST("assistant/chat-stream")
    suspend fun chatStream(@Body body: ChatStreamRequest): ResponseBody

    /**
     * The speech-recognition result is unwrapped AsrResponse, not ApiEnvelope.
     */
    @POST("doudou/voice/asr")
    suspend fun asr(@Body body: AsrRequest): AsrResponse

    /**
     * The limit defaults to 100 and is always sent, and level is omitted when null.
     */
    @GET("doudou/library/units")
    suspend fun libraryUnits(
        @Query("level") level: String? = null,
        @Query("limit") limit: Int = 100,
    ): ApiEnvelope<LibraryUnitsData>

    @GET("doudou/library/unit/{unitId}")
    suspend fun libraryUnit(@Path("unitId") unitId: String): ApiEnvelope<LibraryUnitDetailDto>

    /**
     * Type is the only required query. Limit and offset are always sent, as 50 and 0 unless the
     * caller overrides them, and level and keyword are dropped when null.
     */
    @GET("doudou/library/items")
    suspend fun libraryItems(
        @Query("type") type: String,
        @Query("level") level: String? = null,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0,
        @Query("keyword") keyword: String? = null,
    ): ApiEnvelope<LibraryItemsData>

    @GET("doudou/stats")
    suspend fun stats(): ApiEnvelope<StatsDto>

    /**
     * Paging follows myWords: page 1 and pageSize 20 by default, and type is omitted when null.
     */
    @GET("doudou/error/list")
    suspend fun errorList(
        @Query("type") type: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiEnvelope<ErrorListData>

    @POST("doudou/error/upload")
    suspend fun uploadError(@Body body: ErrorUploadRequest): ApiEnvelope<ErrorUploadResponse>

    /**
     * The id is a Long here, while other path ids in this interface are Strings.
     */
    @DELETE("doudou/error/{id}")
    suspend fun deleteError(@Path("id") id: Long): ApiEnvelope<DeletedDto>

    @GET("doudou/kgraph")
    suspend fun kgraph(): ApiEnvelope<GraphDto>

    @POST("doudou/kgraph/practice")
    suspend fun kgraphPractice(@Body body: PracticeRequest): ApiEnvelope<PracticeResultDto>

    /**
     * Defaults to 50 items, while reviewDue below defaults to 20, so the two due lists differ in
     * size unless callers pass a limit.
     */
    @GET("doudou/srs/due")
    suspend fun srsDue(
        @Query("type") type: String? = null,
        @Query("limit") limit: Int = 50,
    ): ApiEnvelope<SrsDueData>

    @POST("doudou/srs/enroll")
    suspend fun srsEnroll(@Body body: SrsEnrollRequest): ApiEnvelope<JsonElement>

    /**
     * Unlike the other optional type queries, this one is non-null, so the string sentence is sent
     * whenever the caller omits it.
     */
    @GET("doudou/srs/enrolled")
    suspend fun srsEnrolled(@Query("type") type: String = "sentence"): ApiEnvelope<SrsEnrolledData>

    @GET("doudou/review/due")
    suspend fun reviewDue(@Query("limit") limit: Int = 20): ApiEnvelope<ReviewDueData>

    @POST("doudou/review/result")
    suspend fun reviewResult(@Body body: ReviewResultRequest): ApiEnvelope<ReviewResultDto>

    @GET("doudou/srs/summary")
    suspend fun srsSummary(): ApiEnvelope<SrsSummaryData>

    @POST("doudou/srs/submit")
    suspend fun srsSubmit(@Body body: SrsSubmitRequest): ApiEnvelope<SrsSubmitResultDto>

    /**
     * Minutes is omitted when null, leaving the server to choose the plan length.
     */
    @GET("doudou/plan/today")
    suspend fun planToday(
        @Query("minutes") minutes: Int? = null,
    ): ApiEnvelope<PlanTodayData>

    /**
     * Events are fire-and-report: the reply is an untyped JsonElement inside the envelope.
     */
    @POST("doudou/learning/event")
    suspend fun learningEvent(@Body body: LearningEventRequest): ApiEnvelope<JsonElement>

    @GET("doudou/progress/anchor")
    suspend fun progressAnchor(): ApiEnvelope<ProgressAnchorData>

    /**
     * GET and PUT share the same path and differ only in HTTP method; the PUT reply is untyped.
     */
    @PUT("doudou/progress/anchor")
    suspend fun putProgressAnchor(@Body body: ProgressAnchorPutRequest): ApiEnvelope<JsonElement>

    @GET("doudou/parent/settings")
    suspend fun parentSettings(): ApiEnvelope<ParentSettingsDto>

    /**
     * Sends and receives ParentSettingsDto, so the reply decodes into the same type that was
     * saved.
     */
    @PUT("doudou/parent/settings")
    suspend fun saveParentSettings(@Body body: ParentSettingsDto): ApiEnvelope<ParentSettingsDto>

    /**
     * VersionCode and versionName are required, and channel defaults to internal, so that value is
     * sent unless the caller overrides it.
     */
    @GET("doudou/version")
    suspend fun appVersion(
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
        @Query("channel") channel: String = "internal",
    ): ApiEnvelope<AppVersionData>

    /** 通知/公告列表 — 非 Envelope，直接返回 NoticesResponse */
    @GET("notifications")
    suspend fun notices(): NoticesResponse

    /** 标记通知/公告为已读 */
    @POST("notifications/read")
    suspend fun markNoticesRead(@Body request: MarkReadRequest = MarkReadRequest()): ApiEnvelope<JsonElement>

    /**
     * Pronunciation scoring and TTS below both take a JSON body and return typed results inside
     * the envelope.
     */
    @POST("doudou/pronounce/evaluate")
    suspend fun pronounce(@Body body: PronounceRequest): ApiEnvelope<PronounceResultDto>

    @POST("doudou/tts")
    suspend fun tts(@Body body: TtsRequest): ApiEnvelope<TtsResultDto>

    // ---- 学习者卡片 ----
    @GET("doudou/learner/card")
    suspend fun learnerCard(): ApiEnvelope<LearnerCardData>

    /**
     * The card is written with PUT, and the reply is an untyped JsonElement rather than
     * LearnerCardData.
     */
    @PUT("doudou/learner/card")
    suspend fun putLearnerCard(@Body body: LearnerCardPutRequest): ApiEnvelope<JsonElement>

    @GET("doudou/learner/stage")
    suspend fun learnerStage(): ApiEnvelope<LearnerStageData>

    /**
     * An override is posted to a sub-path of the stage endpoint, and the reply data is untyped.
     */
    @POST("doudou/learner/stage/override")
    suspend fun stageOverride(@Body body: StageOverrideRequest): ApiEnvelope<JsonElement>

    // ---- 推荐 ----
    /** 获取我的邀请码 */
    @GET("referral/invite-code")
    suspend fun referralInviteCode(): ApiEnvelope<InviteCodeDto>

    /** 绑定推荐人 */
    @POST("referral/bind")
    suspend fun referralBind(@Body body: ReferralBindRequest): ApiEnvelope<JsonElement>
}
