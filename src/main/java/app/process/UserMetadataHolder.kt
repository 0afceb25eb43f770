/*
 * Holds a UserSummary privately, supplied at construction.
 */
package app.process

import metadata.UserSummary

class UserMetadataHolder(private val userMetadata: UserSummary)
