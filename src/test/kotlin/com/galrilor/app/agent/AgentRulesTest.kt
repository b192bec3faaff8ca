/*
 * Checks two agent helpers: PendingEnables, which holds connection ids for a set time measured by
 * an injected clock, and parseConnections, which turns the relay's JSON array into
 * Grants.Connection values.
 */
package com.galrilor.app.agent

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentRulesTest {
    @Test fun pendingEnablesExpire() {
        var now = 1_000L
        // The lambda reads the local now, so advancing now moves the clock the store sees.
        val p = PendingEnables { now }
        p.add("c1", 100); p.add("c2", 500)
        assertEquals(setOf("c1", "c2"), p.waiting().toSet())
        now += 200
        assertEquals(listOf("c2"), p.waiting())
        assertFalse("expired", p.take("c1"))
        assertTrue(p.take("c2"))
        assertFalse("taken once", p.take("c2"))
        // Added at 1200 with 100, c3 can no longer be taken at 1301.
        p.add("c3", 100); now += 101
        assertFalse(p.take("c3"))
    }

    @Test fun connectionsParseFromTheRelayList() {
        val list = parseConnections(JSONArray()
            .put(JSONObject().put("connection", "c1").put("assistant", "Claude").put("origin", "claude.ai")
                .put("state", "pending").put("grant", ""))
            .put(JSONObject().put("assistant", "no id"))
            .put("junk"))
        // The entry without a connection id and the non-object "junk" are both dropped.
        assertEquals(listOf(Grants.Connection("c1", "Claude", "claude.ai", "pending", "")), list)
        assertTrue(list[0].offHere)
        assertEquals(emptyList<Grants.Connection>(), parseConnections(null))
    }
}
