package cn.drarozo.paopao.ui.layout

/**
 * 宽度档位。折叠屏的展开态会落入 Medium/Expanded，收起态落入 Compact；
 * 同一套 UI 按此档位自适应。
 */
enum class WidthClass { Compact, Medium, Expanded }
