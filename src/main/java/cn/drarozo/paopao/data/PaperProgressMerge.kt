/*
 * Picks the highest known practiced count across sources.
 */
package cn.drarozo.paopao.data

/**
 * Fallback drops out when restarted: (3, null, 7, true) gives 3, while all nulls give null.
 */
fun mergedPracticedCount(
    local: Int?,
    server: Int?,
    fallback: Int?,
    restarted: Boolean,
): Int? = listOfNotNull(local, server, if (restarted) null else fallback).maxOrNull()
