// Replacement for the network library's profile store, kept in memory: profiles are stored as copies and read
// back as copies.
package com.github.shadowsocks.database

object ProfileManager {
    private val profiles = LinkedHashMap<Long, Profile>()

    fun getProfile(id: Long): Profile? = synchronized(profiles) { profiles[id]?.copy() }

    /** Fails when no profile with that id is stored. */
    fun updateProfile(profile: Profile) = synchronized(profiles) {
        check(profiles.containsKey(profile.id)) { "no profile ${profile.id}" }
        profiles[profile.id] = profile.copy()
    }

    /** Makes sure that a profile is stored: the first one gets id 1. */
    fun a() = synchronized(profiles) {
        if (profiles.isEmpty()) profiles[1] = Profile(id = 1)
    }
}
