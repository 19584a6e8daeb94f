/*
 * Builds the backend and asset addresses; the origin can be redirected through a system property
 * and is re-read on each access.
 */
package cn.drarozo.paopao.data

/** API 根地址；系统属性 paopao.api.origin（如 http://127.0.0.1:8080）可改指本机的后端替身。 */
object ApiConfig {
    val origin: String get() = System.getProperty("paopao.api.origin")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: "https://api.quizhub.example"
    val apiBase: String get() = "$origin/api"

    /** 网页入口地址 */
    val webOpen: String get() = "https://quizhub.example/"

    /**
     * Absolute URLs pass through, null or blank gives an empty string, and "img/a.png" becomes
     * origin + "/img/a.png".
     */
    fun assetUrl(path: String?): String {
        if (path.isNullOrBlank()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return if (path.startsWith("/")) "$origin$path" else "$origin/$path"
    }
}
