/*
 * Renders a category rail as lazy-list items, with one selectable tab row per string in items. The
 * caller owns both MutableState values, so the selection and the settled flag live outside the
 * list, and every row reads the same selected value. A click writes the flag first, then the
 * category. Each row that matches the selection draws a blue accent bar and a semibold blue label
 * instead of muted text.
 */
package cn.drarozo.paopao.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.layout.AppMetrics
import cn.drarozo.paopao.ui.testing.TestTags
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted

// Category rail entries; tapping one selects it and marks the initial category as settled.
internal fun LazyListScope.guideSubjectRail(
    items: List<String>,
    selectedCategory: MutableState<String?>,
    initialCategorySettled: MutableState<Boolean>,
    metrics: AppMetrics,
) = items(items) { category ->
    val selected = selectedCategory.value == category
    // Rows are at least 52 dp tall, and the click lambda is remembered per category so it stays
    // stable across recompositions. Matching is by string equality, so duplicate names would all
    // show as selected.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).selectable(
            selected = selected,
            role = Role.Tab,
            onClick = remember(category) {
                {
                    initialCategorySettled.value = true
                    selectedCategory.value = category
                }
            },
        ).testTag(TestTags.subjectGuideRail(category)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Only the selected row gets this 3 by 24 dp rounded bar, aligned to the start edge.
        if (selected) Box(Modifier.width(3.dp).height(24.dp).background(BrandBlue, CircleShape))
        Text(
            category,
            modifier = Modifier.padding(start = metrics.pagePadding, top = 10.dp, end = 8.dp, bottom = 10.dp),
            color = if (selected) BrandBlue else TextMuted,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
