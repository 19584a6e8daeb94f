/*
 * Builds one fixed set of app and device headers and adds it to every request that passes through
 * the OkHttp interceptor. The map is created lazily on first use and then reused. Values taken
 * from the device go through asciiToken, so each one is printable ASCII with single spaces and at
 * most 64 characters.
 */
package cn.drarozo.paopao.data

import android.os.Build
import okhttp3.Interceptor

object ClientRequestHeaders {
    private const val APP_TOKEN = "PaopaoTiku"

    /**
     * Built lazily on first access. It embeds the cleaned OS release and is reused for the
     * lifetime of the process.
     */
    val userAgent: String by lazy {
        "$APP_TOKEN/1.1.4 " +
            "(Android ${asciiToken(Build.VERSION.RELEASE)}; release; cn.drarozo.paopao)"
    }

    /**
     * linkedMapOf keeps the listed order, so the headers are applied in this order.
     */
    private val staticHeaders: Map<String, String> by lazy {
        linkedMapOf(
            "User-Agent" to userAgent,
            "Accept-Language" to "zh-CN",
            "X-App-Name" to APP_TOKEN,
            "X-App-Version" to "1.1.4",
            "X-App-Version-Code" to "260",
            "X-App-Platform" to "android",
            "X-App-Build" to "release",
            "X-App-Package" to "cn.drarozo.paopao",
            "X-App-Api-Base" to "https://api.quizhub.example/api",
            "X-Device-Model" to asciiToken(Build.MODEL),
            "X-Device-Brand" to asciiToken(Build.BRAND),
            "X-Os-Version" to asciiToken(Build.VERSION.RELEASE),
            "X-Os-Sdk" to Build.VERSION.SDK_INT.toString()
        )
    }

    fun interceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request().newBuilder().apply {
            // header() replaces any value the caller already set under the same name, and blank
            // values are skipped.
            staticHeaders.forEach { (name, value) ->
                if (value.isNotBlank()) header(name, value)
            }
        }.build()
        chain.proceed(request)
    }

    /**
     * Example: " Pixel\t 7 " has its tab turned into a space, is trimmed, and has the double space
     * collapsed, giving "Pixel 7". A null input, or one that ends up blank, yields "unknown".
     */
    private fun asciiToken(raw: String?): String =
        raw
            ?.filter { char -> char.code in 0x20..0x7e || char == '\r' || char == '\n' || char == '\t' }
            ?.map { char -> if (char == '\r' || char == '\n' || char == '\t') ' ' else char }
            ?.joinToString("")
            ?.trim()
            ?.replace(Regex(" {2,}"), " ")
            ?.take(64)
            ?.takeIf { it.isNotBlank() }
            ?: "unknown"
}
