/*
 * Holds global statistics for kotlinx.serialization, split into a headline duration and lifetime
 * progress figures.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class GlobalStatsDto(
    val headline: Headline = Headline(),
    val progress: Progress = Progress(),
) {
    @Serializable
    data class Headline(
        val totalSeconds: Int = 0,
    )

    @Serializable
    data class Progress(
        val lifetimeTotal: Int = 0,
        val lifetimeAccuracy: Double = 0.0,
        val totalSeconds: Int = 0,
    )
}
