package nl.zalvoto.spinebound.update

/** An update failure worth a modal: a heading [message] and a more specific [detail]. */
data class UpdateFailure(val message: String, val detail: String)
