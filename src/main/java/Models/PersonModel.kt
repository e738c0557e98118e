package Models

/** A user as the participants search lists it; key is the login name (Server) or account id (Cloud). */
class PersonModel(var userName: String, var userEmail: String, var userAvatar: String, var key: String)
