@file:JvmName("RoutesKt")

package com.mia.english.ui.navigation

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
