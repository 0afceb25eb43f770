package app.ixvario.model

/** The name that callers give the member summary. */
typealias UserSummary = Member
