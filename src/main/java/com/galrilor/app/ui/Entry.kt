/*
 * A named entry with an origin and a connection; it is on exactly when its grant is non-null.
 */
package com.galrilor.app.ui

import com.galrilor.app.agent.Grants

internal data class Entry(val name: String, val origin: String, val connection: String, val grant: Grants.Grant?) { val on get() = grant != null }
