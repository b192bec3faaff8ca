package com.galrilor.app.ui

/**
 * Every screen the user can reach, each with a unique [key].
 */
internal sealed interface Screen {
    /**
     * The distinct prefixes keep keys of different kinds apart. For example, Setup(2) gives
     * "setup-2".
     */
    val key: String

    data object Purpose : Screen { override val key = "purpose" }

    /** A sub-page, named by its [Page]. */
    data class Sub(val page: Page) : Screen { override val key = "page-$page" }

    /** One setup step; [index] selects the step. */
    data class Setup(val index: Int) : Screen { override val key = "setup-$index" }

    data object Status : Screen { override val key = "status" }
}
