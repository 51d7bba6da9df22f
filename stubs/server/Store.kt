/*
 * The stub backend's memory (part of the stand-in server, not the real service): the content read
 * from stubs/data.json, the users with their tokens and SMS codes, and each user's own state.
 */
package stubs.server

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class LatestVersion(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val notes: String = "",
    val force: Boolean = false,
    val minSupportedCode: Int = 0,
    val publishedAt: String = "",
)

@Serializable
data class SeedUser(val name: String, val phone: String, val password: String, val role: String, val inviteCode: String? = null)

@Serializable
data class Word(
    val wordId: String,
    val word: String,
    val phonetic: String = "",
    val pos: String = "",
    val meaningCn: String = "",
    val exampleSentence: String = "",
    val nodeIds: List<String> = emptyList(),
)

@Serializable
data class Sentence(val sentenceId: String, val text: String, val meaningCn: String = "", val nodeIds: List<String> = emptyList())

@Serializable
data class LibraryUnit(
    val unitId: String,
    val level: String,
    val grade: Int,
    val unitNo: Int,
    val title: String,
    val topic: String,
    val words: List<Word> = emptyList(),
    val sentences: List<Sentence> = emptyList(),
)

@Serializable
data class KnowledgeNode(
    val id: String,
    val name: String,
    val layer: String,
    val difficulty: Int,
    val desc: String = "",
    val keywords: List<String> = emptyList(),
    val x: Float,
    val y: Float,
)

@Serializable
data class KnowledgeEdge(val from: String, val to: String, val type: String)

@Serializable
data class TextbookUnit(
    val edition: String,
    val grade: String,
    val term: String,
    val unitNo: Int,
    val printedNo: Int,
    val subNo: Int? = null,
    val unitKind: String? = null,
    val topic: String,
    val doudouUnitId: String,
)

/** Editions and the copyright note pass through as the app reads them. */
@Serializable
data class Textbook(
    val editions: List<JsonObject>,
    val terms: List<String>,
    val topics: List<String>,
    val copyright: JsonObject,
    val units: List<TextbookUnit>,
)

@Serializable
data class Notice(val id: Long, val type: String, val title: String, val content: String, val createdAt: String)

@Serializable
data class Content(
    val latestVersion: LatestVersion,
    val seedUsers: List<SeedUser> = emptyList(),
    val libraryUnits: List<LibraryUnit> = emptyList(),
    val knowledgeNodes: List<KnowledgeNode> = emptyList(),
    val knowledgeEdges: List<KnowledgeEdge> = emptyList(),
    val textbook: Textbook,
    val memberPlans: List<JsonObject> = emptyList(),
    val notices: List<Notice> = emptyList(),
) {
    companion object {
        fun load(file: File): Content = json.decodeFromString(serializer(), file.readText())
    }
}

class User(
    val id: Long,
    var name: String,
    val phone: String,
    var password: String,
    val role: String,
    /** The code this user hands out (only some roles have one). */
    val inviteCode: String?,
    /** The invite code this user registered with. */
    val referredBy: String?,
)

// ---- one user's own state; each part of the backend reads and writes its fields ----

class LearningEvent(val type: String, val refId: String?, val minutes: Int, val score: Double?, val at: Long)

class NodePractice(var mastery: Int, var total: Int = 0, var correct: Int = 0, var errors: Int = 0)

class ErrorEntry(
    val id: Long,
    val type: String,
    val text: String,
    val imageBase64: String?,
    val unitId: String?,
    val nodeIds: List<String>,
    val createdAt: Long,
    var nextReviewAt: Long,
    var mastery: Int = 40,
    var stage: Int = 0,
    var reviewCount: Int = 0,
    var correctCount: Int = 0,
    var graduated: Boolean = false,
)

class SrsItem(
    val itemType: String,
    val itemId: String,
    val unitId: String?,
    val source: String,
    var dueAt: Long,
    var stage: Int = 0,
    var reviewCount: Int = 0,
    var wrongCount: Int = 0,
    var mastery: Int = 0,
)

class MyWord(
    val id: Long,
    val word: String,
    val wordId: String?,
    val phonetic: String,
    val meaningCn: String,
    val unitId: String?,
    val source: String,
    val createdAt: Long,
    var star: Int = 0,
    var lastSeenAt: Long = createdAt,
)

class LearnerCard(val editionKey: String, val grade: String, val term: String, val firstSetupAt: String)

class Anchor(
    val editionKey: String,
    val grade: String,
    val term: String,
    val unitNo: Int,
    val doudouUnitId: String?,
    val nodeIds: List<String>,
    val anchorSource: String,
    val updatedAt: String,
)

class IssuedCard(val cardId: String, val prompt: String, val options: List<String>, val answer: String, val explain: String, val tags: List<String>)

class Order(val orderNo: String, val scene: String, val ref: String?, val cycle: String?, val amount: Double, val createdAt: Long, var status: String = "created")

class UserState {
    /** doudou/learning/event; stats, plans and the weekly report count them. */
    val events = mutableListOf<LearningEvent>()
    /** Knowledge-node id to the user's practice on it. */
    val nodes = mutableMapOf<String, NodePractice>()
    val errors = mutableListOf<ErrorEntry>()
    /** SRS items by "type:itemId". */
    val srs = linkedMapOf<String, SrsItem>()
    val myWords = mutableListOf<MyWord>()
    var learnerCard: LearnerCard? = null
    var anchor: Anchor? = null
    /** Edition, grade and term of the latest doudou/textbook/alignment query: the book on screen. */
    var alignedBook: Triple<String, String, String>? = null
    var parentSettings: JsonObject? = null
    val readNotices = mutableSetOf<Long>()
    /** Quiz cards the chat stream issued, with their answers, by card id. */
    val quizCards = mutableMapOf<String, IssuedCard>()
    val orders = mutableListOf<Order>()
}

class Store(val content: Content) {
    /** The version doudou/version compares against; a test may hold a newer one. */
    @Volatile var latestVersion: LatestVersion = content.latestVersion

    private val ids = AtomicLong(1000)
    val users = CopyOnWriteArrayList<User>()
    private val tokens = ConcurrentHashMap<String, Long>()
    private val states = ConcurrentHashMap<Long, UserState>()
    /** The SMS code waiting for each phone; a code is used once. */
    val smsCodes = ConcurrentHashMap<String, String>()

    init {
        content.seedUsers.forEach { s ->
            users += User(nextId(), s.name, s.phone, s.password, s.role, s.inviteCode, null)
        }
    }

    fun nextId(): Long = ids.incrementAndGet()
    fun now(): Long = System.currentTimeMillis()

    fun userByToken(token: String): User? = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }

    fun issueToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user.id }

    fun state(user: User): UserState = states.getOrPut(user.id) { UserState() }
}
