/*
 * Groups a username, password and code into one immutable value.
 */
package cl.ixlarix.app

data class SavedLoginCredentials(
  val username: String,
  val password: String,
  val code: String,
)
