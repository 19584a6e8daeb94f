package cn.drarozo.paopao.ui.components

/**
 * In-app notice with level. Used to surface tips to the user.
 *
 * @property text Message to show.
 * @property level Severity (info or error).
 */
data class Tip(val text: String, val level: TipLevel)
