package jira

/** Paths of issue 6: transitions and the licence endpoint. */
internal fun JiraStandIn.licenceRoutes() {
}
