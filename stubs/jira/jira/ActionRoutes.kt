package jira

/** Paths of issue 7: available actions, user search, participants, (un)subscribe, avatars. */
internal fun JiraStandIn.actionRoutes() {
}
