package app.net

/** A response's headers: returns the value of the named header, or null when it is absent. */
typealias Headers = (name: String) -> String?
