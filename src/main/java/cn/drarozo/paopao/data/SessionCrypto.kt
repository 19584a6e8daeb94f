/*
 * Encrypts and decrypts strings with AES-GCM under a single app-wide key that is loaded or created
 * on first use. encrypt writes the IV and then the ciphertext as Base64, and decrypt splits that
 * layout apart again.
 */
package cn.drarozo.paopao.data

import android.util.Base64
import cn.drarozo.paopao.PaopaoApp
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 令牌落盘加密：AES/GCM，密文为 Base64(iv + ciphertext)。
 * 密钥随机生成一次，存于应用私有的 no_backup 目录，不随备份迁移到别的设备。
 */
object SessionCrypto {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * Loaded once per process. A stored file of exactly 32 bytes is reused; anything else replaces
     * it with a new 256-bit key, and earlier ciphertexts then stop decrypting.
     */
    private val key: SecretKey by lazy {
        val file = File(PaopaoApp.instance.noBackupFilesDir, "session.key")
        val stored = runCatching { file.readBytes() }.getOrNull()
        if (stored != null && stored.size == 32) {
            SecretKeySpec(stored, "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                file.parentFile?.mkdirs()
                file.writeBytes(it.encoded)
            }
        }
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // The output holds 12 IV bytes, then the ciphertext, then the 16-byte GCM tag. A 5-byte
        // plaintext gives 33 bytes, which is 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** 解密失败（密钥已变、数据损坏）返回 null。 */
    fun decrypt(cipherText: String): String? = runCatching {
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV and the rest is ciphertext plus tag. Input that is too
        // short, or whose tag does not match, throws and yields null.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()
}

/** 读出落盘的令牌：未存或为空时为 null，否则交给 decrypt 解出明文。 */
fun decodeStoredToken(raw: String?, decrypt: (String) -> String?): String? =
    if (raw.isNullOrBlank()) null else decrypt(raw)
