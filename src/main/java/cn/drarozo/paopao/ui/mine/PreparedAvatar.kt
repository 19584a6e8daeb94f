package cn.drarozo.paopao.ui.mine

/**
 * Data-class equality compares the byte array by reference, not by its contents.
 */
private data class PreparedAvatar(val bytes: ByteArray, val name: String, val mime: String)
