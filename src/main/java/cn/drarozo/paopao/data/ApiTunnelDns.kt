/*
 * Supplies the OkHttp DNS resolver, redirecting the site's domain to loopback when a debug system
 * property equals "1" and otherwise using system DNS.
 */
package cn.drarozo.paopao.data

import java.net.InetAddress
import okhttp3.Dns

/**
 * 调试用 DNS。
 *
 * 默认禁用：OkHttp 用系统 DNS。
 *
 * 执行
 *   adb shell setprop debug.paopao.api_tunnel 1
 * 后，本站域名会被解析成 127.0.0.1，其它域名仍走系统 DNS。
 *
 * 属性为空或不是 "1" 时永远走系统 DNS。
 */
object ApiTunnelDns {
    private const val PROP = "debug.paopao.api_tunnel"

    fun enabled(): Boolean = readProp(PROP) == "1"

    /**
     * The property is read once per call, so a client built earlier keeps the resolver it got.
     */
    fun dns(): Dns {
        if (!enabled()) return Dns.SYSTEM
        // A literal IP address is parsed directly, without a network lookup.
        val loopback = InetAddress.getByName("127.0.0.1")
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // 只重定向本站域名；其它域名走系统 DNS
                return if (hostname.endsWith(".quizhub.example", ignoreCase = true) ||
                    hostname.equals("quizhub.example", ignoreCase = true)
                ) {
                    listOf(loopback)
                } else {
                    Dns.SYSTEM.lookup(hostname)
                }
            }
        }
    }

    /** 通过反射读 android.os.SystemProperties.get(key, default)，失败时返回空串 */
    private fun readProp(key: String): String {
        // SystemProperties is read reflectively because it is not part of the public SDK; any
        // failure counts as disabled.
        return try {
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java, String::class.java)
            (m.invoke(null, key, "") as? String).orEmpty()
        } catch (t: Throwable) {
            ""
        }
    }
}
