/*
 * Wraps each backend call in a DataResult, so callers never see exceptions or raw response
 * envelopes. Most methods build a request object and send it through env, which unwraps an
 * ApiEnvelope: code 0 with non-null data becomes Success, and anything else becomes Failure. env,
 * and the two methods that skip it (notices and asr), all run inside safe, which turns HTTP,
 * network and other exceptions into Failure but lets coroutine cancellation propagate. chatStream
 * is the only method that uses neither helper; it returns the SSE client's Flow unchanged. The
 * class holds no state, and every call fetches the API through a getter.
 */
package com.mia.english.data.repo

import com.mia.english.data.model.ApiEnvelope
import com.mia.english.data.model.AppVersionData
import com.mia.english.data.model.AsrRequest
import com.mia.english.data.model.AsrResponse
import com.mia.english.data.model.ChatEvent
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
import com.mia.english.data.model.MarkReadRequest
import com.mia.english.data.model.MemberStatusDto
import com.mia.english.data.model.MyWordActionData
import com.mia.english.data.model.MyWordAddRequest
import com.mia.english.data.model.MyWordStarRequest
import com.mia.english.data.model.MyWordsData
import com.mia.english.data.model.NextPreviewData
import com.mia.english.data.model.NoticesData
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
import com.mia.english.data.model.QuizAnswerDto
import com.mia.english.data.model.QuizSubmitData
import com.mia.english.data.model.QuizSubmitRequest
import com.mia.english.data.model.ReferralBindRequest
import com.mia.english.data.model.ReviewDueData
import com.mia.english.data.model.ReviewResultDto
import com.mia.english.data.model.ReviewResultRequest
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
import com.mia.english.data.model.VersionsData
import com.mia.english.data.model.WeeklyReportData
import com.mia.english.data.network.ApiClient
import com.mia.english.data.network.DataResult
import com.mia.english.data.network.MiaSseClient

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

import retrofit2.HttpException

/**
 * 数据访问层：把接口响应折成 [DataResult]，统一异常兜底。
 */
class MiaRepository {
    /**
     * The getter calls ApiClient.api() on each access instead of storing the result, so every
     * request uses whatever ApiClient returns at that moment.
     */
    private val api get() = ApiClient.api()

    /** 应用版本。 */
    suspend fun appVersion(currentCode: Int, currentName: String): DataResult<AppVersionData> =
        env { api.appVersion(currentCode, currentName) }

    /** 统计数据。 */
    suspend fun stats(): DataResult<StatsDto> = env { api.stats() }

    /** 学习事件上报。 */
    suspend fun reportLearning(
        type: String,
        refId: String? = null,
        minutes: Int = 0,
        score: Double? = null,
    ): DataResult<JsonElement?> =
        env { api.learningEvent(LearningEventRequest(type, refId, minutes, score)) }

    /** 教材版本列表。 */
    suspend fun versions(): DataResult<VersionsData> =
        env { api.bookVersions() }

    /** 课时列表。 */
    suspend fun units(version: String, grade: String, term: String): DataResult<UnitsData> =
        env { api.textbookUnits(version, grade, term) }

    /** 课时详情。 */
    suspend fun unit(unitId: String): DataResult<UnitDto> =
        env { api.textbookUnit(unitId) }

    /** 词库条目；空白 keyword 不传。 */
    suspend fun libraryItems(
        type: String,
        level: String? = null,
        limit: Int = 50,
        offset: Int = 0,
        keyword: String? = null,
    ): DataResult<LibraryItemsData> =
        env {
            // A blank keyword is turned into null before the call, so "  " is sent the same as
            // passing no keyword. limit and offset are forwarded unchecked.
            api.libraryItems(type, level, limit, offset, keyword?.takeIf { it.isNotBlank() })
        }

    /** 按级别分组的词库单元。 */
    suspend fun libraryUnits(level: String? = null, limit: Int = 100): DataResult<LibraryUnitsData> =
        env { api.libraryUnits(level, limit) }

    /** 词库单元详情。 */
    suspend fun libraryUnit(unitId: String): DataResult<LibraryUnitDetailDto> =
        env { api.libraryUnit(unitId) }

    /** 家长周报。*/
    suspend fun weeklyReport(
        childName: String? = null,
        parentName: String? = null,
    ): DataResult<WeeklyReportData> =
        env { api.weeklyReport(childName, parentName) }

    /** 可用教材版本总览。 */
    suspend fun textbookEditions(): DataResult<TextbookEditionsData> =
        env { api.textbookEditions() }

    /** 教材对齐映射。 */
    suspend fun textbookAlignment(
        edition: String?,
        grade: String?,
        term: String?,
    ): DataResult<TextbookAlignmentData> =
        env { api.textbookAlignment(edition, grade, term) }

    // ---- SRS：今日到期 / 提交复习 / 掌握度总览 ----

    /** 今日到期；空白 type 不传。 */
    suspend fun srsDue(type: String? = null, limit: Int = 50): DataResult<SrsDueData> =
        env { api.srsDue(type?.takeIf { it.isNotBlank() }, limit) }

    /**
     * Sends one review answer for a single item. The result goes through env, so a reply with code
     * 0 but no data still comes back as Failure.
     */
    suspend fun srsSubmit(
        itemType: String,
        itemId: String,
        correct: Boolean,
    ): DataResult<SrsSubmitResultDto> =
        env { api.srsSubmit(SrsSubmitRequest(itemType, itemId, correct)) }

    /**
     * Takes no parameters. Like every env-based call, it needs both code 0 and a data payload to
     * succeed.
     */
    suspend fun srsSummary(): DataResult<SrsSummaryData> = env { api.srsSummary() }

    // ---- SRS：入本 ----

    /** 已入本的条目（默认句子）。 */
    suspend fun srsEnrolled(type: String = "sentence"): DataResult<SrsEnrolledData> =
        env { api.srsEnrolled(type) }

    /** 条目加入 SRS。 */
    suspend fun srsEnroll(
        itemType: String,
        itemId: String,
        unitId: String?,
    ): DataResult<JsonElement?> =
        env { api.srsEnroll(SrsEnrollRequest(itemType, itemId, unitId)) }

    // ---- 我的生词（搜索分页 + 星标）----

    /** 我的生词列表；空白 keyword 不传。 */
    suspend fun myWords(
        source: String? = null,
        keyword: String? = null,
        star: Int? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): DataResult<MyWordsData> =
        env { api.myWords(source, keyword?.takeIf { it.isNotBlank() }, star, page, pageSize) }

    /** 加入我的生词。 */
    suspend fun addMyWord(
        word: String,
        phonetic: String? = null,
        meaningCn: String? = null,
    ): DataResult<MyWordActionData> =
        env { api.addMyWord(MyWordAddRequest(word, phonetic, meaningCn)) }

    /** 删除我的生词。 */
    suspend fun deleteMyWord(word: String): DataResult<MyWordActionData> =
        env { api.deleteMyWord(word) }

    /** 星标开关。 */
    suspend fun starMyWord(word: String, star: Boolean): DataResult<MyWordActionData> =
        env { api.starMyWord(MyWordStarRequest(word, if (star) 1 else 0)) }

    /** 重建我的生词；成功时不带数据。 */
    suspend fun rebuildMyWords(): DataResult<Unit> =
        when (val r = env { api.rebuildMyWords() }) {
            is DataResult.Success -> DataResult.Success(Unit)
            is DataResult.Failure -> r
        }

    // ---- 学习者卡片 / 阶段 / 进度锚点 ----

    /** 学习者卡片。 */
    suspend fun learnerCard(): DataResult<LearnerCardData> =
        env { api.learnerCard() }

    /** 保存学习者卡片（版本、年级、学期）。 */
    suspend fun putLearnerCard(
        editionKey: String,
        grade: String,
        term: String,
    ): DataResult<JsonElement?> =
        env { api.putLearnerCard(LearnerCardPutRequest(editionKey, grade, term)) }

    /** 学习阶段。 */
    suspend fun learnerStage(): DataResult<LearnerStageData> =
        env { api.learnerStage() }

    /** 手动修改阶段。 */
    suspend fun stageOverride(
        stage: String,
        by: String? = null,
        reason: String? = null,
    ): DataResult<JsonElement?> =
        env { api.stageOverride(StageOverrideRequest(stage, by, reason)) }

    /** 进度锚点。 */
    suspend fun progressAnchor(): DataResult<ProgressAnchorData> =
        env { api.progressAnchor() }

    /** 保存进度锚点。 */
    suspend fun putProgressAnchor(
        unitNo: Int,
        doudouUnitId: String?,
        nodeIds: List<String>?,
        anchorSource: String?,
    ): DataResult<JsonElement?> =
        env { api.putProgressAnchor(ProgressAnchorPutRequest(unitNo, doudouUnitId, nodeIds, anchorSource)) }

    /** 下一章节预览。 */
    suspend fun nextPreview(): DataResult<NextPreviewData> =
        env { api.nextPreview() }

    /** 今日计划。 */
    suspend fun planToday(minutes: Int? = null): DataResult<PlanTodayData> =
        env { api.planToday(minutes) }

    /** 通知列表；code=0 为成功。 */
    suspend fun notices(): DataResult<NoticesData> = safe {
        // The notices response is read directly rather than through env, because the result is
        // assembled from its top-level unread and list fields.
        val r = api.notices()
        // Unlike env, success here needs only code 0; a missing data field does not matter. Any
        // other code keeps the server's message or falls back to the generic text.
        if (r.code == 0) DataResult.Success(NoticesData(r.unread, r.list))
        else DataResult.Failure(r.code, r.message ?: "请求失败")
    }

    /**
     * The id is wrapped in MarkReadRequest exactly as given. Its default is null, and no check is
     * made on the value.
     */
    suspend fun markNoticesRead(id: Long? = null): DataResult<JsonElement?> =
        env { api.markNoticesRead(MarkReadRequest(id)) }

    /**
     * The caller's request body is forwarded as is; this method builds nothing itself.
     */
    suspend fun uploadError(body: ErrorUploadRequest): DataResult<ErrorUploadResponse> =
        env { api.uploadError(body) }

    /**
     * Unlike srsDue and myWords, type is not filtered for blanks here, so an empty string is
     * passed through as it is. page defaults to 1.
     */
    suspend fun errors(type: String? = null, page: Int = 1): DataResult<ErrorListData> =
        env { api.errorList(type, page) }

    /**
     * Deletes one entry by id. A server reply without a data payload is reported as Failure, even
     * if the deletion itself succeeded.
     */
    suspend fun deleteError(id: Long): DataResult<DeletedDto> =
        env { api.deleteError(id) }

    /**
     * Loads the whole graph in one call with no paging or filter parameters.
     */
    suspend fun kgraph(): DataResult<GraphDto> = env { api.kgraph() }

    /**
     * Reports one answer for a graph node; nodeId and correct go into PracticeRequest unchanged.
     */
    suspend fun practice(nodeId: String, correct: Boolean): DataResult<PracticeResultDto> =
        env { api.kgraphPractice(PracticeRequest(nodeId, correct)) }

    /**
     * The default limit is 20, while srsDue defaults to 50; the two lists are sized separately.
     */
    suspend fun dueReviews(limit: Int = 20): DataResult<ReviewDueData> =
        env { api.reviewDue(limit) }

    /**
     * Records a review outcome for one error id, going through the same env rules as the other
     * calls.
     */
    suspend fun reviewResult(errorId: Long, correct: Boolean): DataResult<ReviewResultDto> =
        env { api.reviewResult(ReviewResultRequest(errorId, correct)) }

    /**
     * Reads the parent settings; a missing payload is reported as Failure, not as empty settings.
     */
    suspend fun parentSettings(): DataResult<ParentSettingsDto> =
        env { api.parentSettings() }

    /**
     * Success carries the settings returned in the server's reply, not the object passed in.
     */
    suspend fun saveParentSettings(settings: ParentSettingsDto): DataResult<ParentSettingsDto> =
        env { api.saveParentSettings(settings) }

    /** 语音识别；响应 success=false 时转为失败。 */
    suspend fun asr(base64: String, format: String, duration: Int): DataResult<AsrResponse> =
        safe {
            // The ASR reply is not an ApiEnvelope, so the response object itself is inspected, and
            // on success it is returned whole as the payload.
            val r = api.asr(AsrRequest(base64, format, duration))
            // Only a message is given to Failure here, so the code comes from DataResult's own
            // default. The server's message is preferred when present.
            if (r.success) DataResult.Success(r)
            else DataResult.Failure(message = r.message ?: "识别失败")
        }

    /** 发音评测：文本 + Base64 录音。 */
    suspend fun pronounce(
        text: String, audioBase64: String, format: String = "m4a",
    ): DataResult<PronounceResultDto> =
        env { api.pronounce(PronounceRequest(text, audioBase64, format)) }

    /** 文本转语音。 */
    suspend fun tts(text: String): DataResult<TtsResultDto> =
        env { api.tts(TtsRequest(text)) }

    /** 流式对话（SSE）。 */
    fun chatStream(req: ChatStreamRequest): Flow<ChatEvent> = MiaSseClient.chat(req)

    // ---- 答题 / 会员 / 订单 / 推荐 ----

    /** 提交答题批。 */
    suspend fun quizSubmit(
        answers: List<QuizAnswerDto>,
        stuckCardIds: List<String> = emptyList(),
        costMs: Long = 0L,
    ): DataResult<QuizSubmitData> =
        env { api.quizSubmit(QuizSubmitRequest(answers, stuckCardIds, costMs)) }

    /** 会员套餐列表。 */
    suspend fun plans(): DataResult<PlansData> = env { api.memberPlans() }

    /** 会员状态。 */
    suspend fun memberStatus(): DataResult<MemberStatusDto> =
        env { api.memberStatus() }

    /** 个人汇总。 */
    suspend fun profileSummary(): DataResult<ProfileSummaryData> =
        env { api.profileSummary() }

    /** 创建订单。 */
    suspend fun createOrder(
        scene: String, amount: Double?, ref: String, cycle: String? = null,
    ): DataResult<OrderCreateResponse> =
        env { api.createOrder(OrderCreateRequest(scene, amount, ref, cycle)) }

    /** 发起支付。 */
    suspend fun payCreate(req: PayCreateRequest): DataResult<PayCreateResponse> =
        env { api.payCreate(req) }

    /** 订单状态列表。 */
    suspend fun orders(): DataResult<List<OrderStatusDto>> = env { api.ordersStatus() }

    /** 邀请码。 */
    suspend fun inviteCode(): DataResult<InviteCodeDto> = env { api.referralInviteCode() }

    /** 绑定推荐关系。 */
    suspend fun bindReferral(code: String, phone: String? = null): DataResult<JsonElement?> =
        env { api.referralBind(ReferralBindRequest(code, phone)) }

    // ---- 统一封装：把 Retrofit + 信封合并为 DataResult ----

    private suspend fun <T> env(block: suspend () -> ApiEnvelope<T>): DataResult<T> = safe {
        // Every envelope-based method funnels through here. The block performs the Retrofit call,
        // and any exception it throws is handled by the surrounding safe.
        val r = block()
        // Both conditions are required. For example, {code:0, data:null} yields Failure(0,
        // "请求失败"), and {code:1001, message:"x"} yields Failure(1001, "x"). This also applies to
        // methods typed DataResult<JsonElement?>, whose success therefore needs a non-null data
        // field.
        if (r.code == 0 && r.data != null) DataResult.Success(r.data)
        else DataResult.Failure(r.code, r.message ?: "请求失败")
    }

    /** 异常统一转为 Failure（取消照常抛出）。 */
    private suspend fun <T> safe(block: suspend () -> DataResult<T>): DataResult<T> = try {
        // Any exception thrown while the block runs, whether by the network call or while checking
        // the response, is caught by the clauses below; a DataResult returned normally passes
        // through untouched.
        block()
    } catch (e: HttpException) {
        // Retrofit throws HttpException for non-2xx statuses. The HTTP status becomes the Failure
        // code, and httpMessage picks the user text, so a 401 gives code 401 with the
        // login-expired message. The exception is kept as the cause.
        DataResult.Failure(e.code(), httpMessage(e.code()), e)
    } catch (e: IOException) {
        // Connection errors, timeouts and other IOExceptions share code -1 with the generic branch
        // below. They can be told apart only by the message or the attached exception.
        DataResult.Failure(-1, "网络连接失败，请检查网络", e)
    } catch (e: CancellationException) {
        // A cancelled caller stops here rather than going on with a Failure.
        throw e
    } catch (e: Exception) {
        // The CancellationException clause must stay above this one. CancellationException is an
        // Exception, so it would otherwise be caught here and turned into a Failure instead of
        // cancelling the caller. Any other error, such as a parsing failure, gets code -1 and its
        // own message when it has one.
        DataResult.Failure(-1, e.message ?: "未知错误", e)
    }

    /** HTTP 状态 → 用户文案。 */
    private fun httpMessage(code: Int): String = when (code) {
        // Only 401, 404 and 501 have fixed texts. Every other status is shown with its number, so
        // 500 becomes "服务异常(500)".
        401 -> "登录已过期，请重新登录"
        // Every 404 gets this one text, whichever endpoint returned it.
        404 -> "接口未开通（doudou/* 未挂载到网关）"
        // A 501 status gets its own text instead of the numbered fallback.
        501 -> "服务端未配置该能力"
        else -> "服务异常($code)"
    }

}
