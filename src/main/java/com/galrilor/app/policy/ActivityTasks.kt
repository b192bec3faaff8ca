package com.galrilor.app.policy

/**
 * Reads the activity ledger as tasks, not calls. A "task" here is an
 * INTERPRETATION of the ledger - consecutive actions by one assistant
 * inside one app, separated by no more than GAP_MS. Nothing about it
 * is stored: the ledger stays the record, and changing what counts as a
 * task changes this function, never the data.
 */
object ActivityTasks {

    /** Two actions further apart than this are separate tasks. */
    const val GAP_MS = 2 * 60 * 1000L

    /** Bookkeeping, not part of any task. */
    private val NOT_CALLS = setOf("connect", "unlock", "permission")

    class Task(
        val assistant: String,
        val app: String,
        val started: Long,
        val ended: Long,
        /** Actions in the task. */
        val actions: Int,
    )

    /**
     * Groups [entries] into tasks, NEWEST first like [ActivityLog.recent].
     * [label] resolves a package to a user-facing name; entries whose package
     * it maps to null are dropped.
     */
    fun group(entries: List<ActivityLog.Entry>,
              label: (pkg: String) -> String?): List<Task> {
        val names = HashMap<String, String?>()
        val tasks = ArrayList<Task>()
        // Task.app holds the label, not the package, so the package is tracked here; two packages
        // with the same label stay separate tasks.
        var lastPkg = ""
        // Oldest first so each entry can only extend the last task; reversed on return to match
        // ActivityLog.recent.
        for (e in entries.sortedBy { it.time }) {
            // Skipped entries never close a task: a connect between two taps in one app leaves
            // them in one task.
            if (e.tool in NOT_CALLS || e.app.isEmpty()) continue
            val name = names.getOrPut(e.app) { label(e.app) } ?: continue
            val open = tasks.lastOrNull()
            // The gap is measured from the previous action, not the task start: actions at 0s, 90s
            // and 180s form one task of 180s.
            if (open != null && open.assistant == e.assistant
                && lastPkg == e.app && e.time - open.ended <= GAP_MS) {
                tasks[tasks.lastIndex] = Task(open.assistant, open.app, open.started,
                    e.time, open.actions + 1)
            } else {
                tasks += Task(e.assistant, name, e.time, e.time, 1)
                lastPkg = e.app
            }
        }
        return tasks.asReversed()
    }
}
