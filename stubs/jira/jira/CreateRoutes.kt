package jira

/** Paths of issue 8: request type fields, nFeed items, dynamic forms, searches, attachments, create. */
internal fun JiraStandIn.createRoutes() {
}
