package cn.drarozo.paopao.ui.components

/** Severity of a tip shown to the user. */
enum class TipLevel { INFO, ERROR }
