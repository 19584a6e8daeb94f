/*
 * Click handler that reports settled as true first, then passes its category name to the selection
 * callback.
 */
package cn.drarozo.paopao.ui.study

private class GuideSubjectCategoryClick(
    private val onSettledChange: (Boolean) -> Unit,
    private val onCategorySelected: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onSettledChange(true)
        onCategorySelected(name)
    }
}
