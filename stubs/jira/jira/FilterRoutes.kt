package jira

/** Paths of issue 4: service desks, request types and organizations for the list filters. */
internal fun JiraStandIn.filterRoutes() {
}
