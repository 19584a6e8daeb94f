/*
 * Models one piece of HTML content as either a text value or an image URL.
 */
package cn.drarozo.paopao.ui.components

sealed class HtmlBlock {
    data class Text(val value: String) : HtmlBlock()
    data class Image(val url: String) : HtmlBlock()
}
