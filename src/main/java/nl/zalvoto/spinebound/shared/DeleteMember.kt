package nl.zalvoto.spinebound.shared

/**
 * Deletes a member that has no data. Relations first, then the member.
 */
internal suspend fun Library.deleteMember(onServer: Boolean, id: String) {
    // The own-reader check applies only off the server.
    if (!onServer) {
        require(id != dao.localMemberIdNow()) { "This phone's own reader can't be deleted" }
    }
    require(!dao.memberHasData(id)) { "This reader has books or reading; merge instead" }
    // Claims are removed first so none refer to a deleted member.
    dao.deleteClaimsOf(id)
    dao.deleteMember(id)
}
