/*
 * Tests one player's violation record and a reflection helper. The record keeps per-check log
 * cooldowns and one punish cooldown, given in seconds against millisecond times. It also keeps
 * per-check point totals that decay by whole periods. ReflectionUtil.getFirstFieldOfType matches
 * fields by assignable type and searches superclasses. getFieldValue tries names in turn.
 */
package com.bralelor.violation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralelor.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class PlayerViolationsTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts from an empty
     * record.
     */
    private final PlayerViolations record = new PlayerViolations(UUID.randomUUID(), "Steve");

    @Test
    public void logAndPunishAtMostOncePerCooldown() {
        assertTrue(record.shouldLog("a", 1000, 5));
        // Cooldown 5 s after 1000 ms ends at 6000: 5999 is still inside it, and check "b" has its
        // own cooldown.
        assertFalse(record.shouldLog("a", 5999, 5));
        assertTrue(record.shouldLog("b", 5999, 5));
        assertTrue(record.shouldLog("a", 6000, 5));
        // Punishing has its own cooldown, separate from the log cooldowns used above.
        assertTrue(record.shouldPunish(1000, 5));
        assertFalse(record.shouldPunish(5999, 5));
        assertTrue(record.shouldPunish(6000, 5));
        // With a zero cooldown every call is allowed, even at the same time.
        assertTrue(record.shouldLog("c", 0, 0));
        assertTrue(record.shouldLog("c", 0, 0));
    }

    @Test
    public void addTotalsAndDecayTakesOnePointPerPeriod() {
        // add returns the total over all checks: 3, then 3 + 1 = 4.
        assertEquals(3, record.add("a", 3));
        assertEquals(4, record.add("b", 1));
        record.decay(0, 45);
        // 44999 ms is less than one 45 s period after the decay at 0, so nothing is taken yet.
        record.decay(44999, 45);
        assertEquals(4, record.getTotal());
        // One full period has passed: "a" drops 3→2, and "b" drops 1→0 and is removed.
        record.decay(45000, 45);
        assertEquals(Integer.valueOf(2), record.getByCheck().get("a"));
        assertFalse(record.getByCheck().containsKey("b"));
        record.add("c", 5);
        // Two periods after 45000: "a" drops 2→0 and is removed, and "c" drops 5→3.
        record.decay(135000, 45);
        assertFalse(record.getByCheck().containsKey("a"));
        assertEquals(Integer.valueOf(3), record.getByCheck().get("c"));
        record.reset();
        assertEquals(0, record.getTotal());
        assertTrue(record.getByCheck().isEmpty());
    }

    /**
     * Its private fields can only be found by walking up from Child.
     */
    static class Base {
        private final List<String> items = new ArrayList<String>();
        private final String netManager = "manager";
    }

    static class Child extends Base {
        private final Integer number = 7;
    }

    @Test
    public void reflectionFindsFieldsThroughSuperclass() {
        Child child = new Child();
        // Child's Integer field matches Number because matching is by assignable type, not exact
        // class.
        assertEquals(7, ReflectionUtil.getFirstFieldOfType(child, "java.lang.Number"));
        assertTrue(ReflectionUtil.getFirstFieldOfType(child, "java.util.Collection") instanceof ArrayList);
        assertEquals("manager", ReflectionUtil.getFirstFieldOfType(child, "java.lang.String"));
        assertNull(ReflectionUtil.getFirstFieldOfType(child, "java.util.Map"));
        assertNull(ReflectionUtil.getFirstFieldOfType(null, "java.lang.String"));
        // "missing" is skipped and the private netManager is read from the superclass.
        assertEquals("manager", ReflectionUtil.getFieldValue(child, "missing", "netManager"));
        assertNull(ReflectionUtil.getFieldValue(child, "missing"));
    }
}
