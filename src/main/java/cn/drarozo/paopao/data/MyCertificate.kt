/*
 * Holds one certificate record and its subject list, decoded through kotlinx.serialization.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is absent.
 */
@Serializable
data class MyCertificate(
    val id: String = "",
    val name: String = "",
    val industry: String? = null,
    val kind: String? = null,
    val activeSubjectCount: Int = 0,
    val subjects: List<MyCertSubject> = emptyList()
)
