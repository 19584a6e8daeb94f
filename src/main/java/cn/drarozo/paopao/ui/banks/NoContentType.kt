package cn.drarozo.paopao.ui.banks

/** Lazy 列表 items 的 contentType 提供者：无 contentType */
internal object NoContentType : Function1<Any?, Any?> {
  /**
   * Returning null puts every item under one shared content type.
   */
  override fun invoke(item: Any?): Any? = null
}
