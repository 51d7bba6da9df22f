/*
 * Measures and empties the app's internal and external cache directories; cacheRoots supplies the
 * list that sizeBytes and clear take. Null entries are skipped, and human turns a byte count into
 * a short label.
 */
package com.mia.english.data.local

import android.content.Context
import java.io.File

/**
 * 客户端本地文件型缓存（cacheDir / externalCacheDir）的大小统计与清理。
 */
object AppCache {

    /** 所有缓存根目录（内部 + 外部）。 */
    fun cacheRoots(context: Context?): List<File> {
        if (context == null) return emptyList()
        // externalCacheDir can be null when external storage is unavailable; listOfNotNull drops
        // it.
        return listOfNotNull(context.cacheDir, context.externalCacheDir)
    }

    /** 缓存总字节数（递归遍历文件）。 */
    fun sizeBytes(dirs: List<File?>): Long {
        var total = 0L
        for (d in dirs.filterNotNull()) {
            total += d.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        }
        return total
    }

    /** 清空缓存目录（保留目录本身），返回清掉的字节数。 */
    fun clear(dirs: List<File?>): Long {
        var cleared = 0L
        for (d in dirs.filterNotNull()) {
            if (!d.exists() || !d.isDirectory) continue
            d.listFiles()?.forEach { child ->
                val sz = if (child.isDirectory) child.walkBottomUp().filter { it.isFile }.sumOf { it.length() } else child.length()
                if (child.deleteRecursively()) cleared += sz
            }
        }
        return cleared
    }

    /** 人类可读体积。 */
    fun human(bytes: Long): String = when {
        bytes <= 0 -> "无缓存"
        // Below 1 MiB the count is whole KB, rounded down: 1500 bytes gives 1 KB.
        bytes < 1024L * 1024L -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    }
}
