/*
 * Holds the navigation route strings, plus the set of focus-mode routes and the ordered
 * floating-menu entries. The shadow route also has a pattern form that carries a unitId query
 * argument.
 */
package com.mia.english.ui.navigation

/** 路由常量。 */
object Routes {
    /** 启动页：按登录态分流。 */
    const val SPLASH = "splash"
    const val HOME = "home"
    const val LEARN = "learn"
    const val REVIEW_CENTER = "review"
    const val CORRECTION = "correction"
    const val ERRORBOOK = "errorbook"
    const val PROFILE = "profile"

    /** 影子跟读（可带课文定位参数）。 */
    const val SHADOW = "shadow"
    /**
     * This pattern and SHADOW are both in FOCUS_ROUTES, so the shadow screen counts as focus mode
     * whichever form was matched.
     */
    const val SHADOW_WITH_ARG = "shadow?unitId={unitId}"
    const val ARG_UNIT_ID = "unitId"
    /**
     * Example: shadowFor("u1") yields "shadow?unitId=u1"; unitId is inserted as given, with no
     * encoding.
     */
    fun shadowFor(unitId: String) = "$SHADOW?$ARG_UNIT_ID=$unitId"

    /** 入口菜单二级页。 */
    const val VOICE_CHAT = "menu/voice"
    const val PRONOUNCE = "menu/pronounce"
    const val KNOWLEDGE_GRAPH = "menu/kgraph"
    const val OCR = "menu/ocr"
    const val MEMBERSHIP = "menu/membership"

    /** 子页面（非底部导航）。 */
    const val WEEKLY_REPORT = "report/weekly"
    /**
     * PARENT uses the menu/ prefix, but it is grouped with the sub-pages and does not appear in
     * FLOATING_MENU.
     */
    const val PARENT = "menu/parent"
    const val MY_WORDS = "mywords"
    const val NOTICES = "notices"
    const val LIBRARY = "library"
    /** 教材跟读（课本同步）。 */
    const val TEXTBOOK_SYNC = "textbook"
    /** 学习者卡。 */
    const val LEARNER_CARD = "learner-card"

    /** 登录 / 注册。 */
    const val LOGIN = "auth/login"
    const val REGISTER = "auth/register"
}

/** 专注模式路由。 */
val FOCUS_ROUTES = setOf(Routes.SHADOW, Routes.SHADOW_WITH_ARG, Routes.CORRECTION, Routes.OCR, Routes.PRONOUNCE, Routes.VOICE_CHAT)

/** 浮动入口展开菜单。 */
val FLOATING_MENU = listOf(
    MenuAction(Routes.VOICE_CHAT, "实时语音", "\uD83C\uDF99"),
    MenuAction(Routes.PRONOUNCE, "跟读纠音", "\uD83D\uDDE3"),
    MenuAction(Routes.KNOWLEDGE_GRAPH, "知识图谱", "\uD83D\uDD78"),
    MenuAction(Routes.OCR, "拍照 OCR", "\uD83D\uDCF7"),
    MenuAction(Routes.MEMBERSHIP, "会员·支付·分销", "\uD83D\uDCB3"),
)
