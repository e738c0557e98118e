package jira

/** Paths of issue 5: the request details model, field values, Insight objects, approvals, connect panels, removals. */
internal fun JiraStandIn.detailsRoutes() {
}
