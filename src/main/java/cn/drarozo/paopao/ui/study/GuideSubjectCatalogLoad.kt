/*
 * Gives loadCatalog a suspend entry point by forwarding its four setter callbacks unchanged, so a
 * coroutine can start the subject catalog load.
 */
package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.SubjectDto

internal class GuideSubjectCatalogLoad(
    private val setAllSubjects: (List<SubjectDto>) -> Unit,
    private val setCatalogLoading: (Boolean) -> Unit,
    private val setCatalogError: (String) -> Unit,
    private val setCategoryNames: (List<String>) -> Unit,
) {
    suspend operator fun invoke() {
        // Arguments are passed by name, so their order here does not matter.
        loadCatalog(
            setAllSubjects = setAllSubjects,
            setCatalogLoading = setCatalogLoading,
            setCatalogError = setCatalogError,
            setCategoryNames = setCategoryNames,
        )
    }
}
