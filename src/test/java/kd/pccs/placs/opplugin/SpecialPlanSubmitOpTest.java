/*
 * Tests the special plan submit check, which keeps leaf rows of a major-change plan within the
 * dates of their nearest linked ancestor. The tests reuse run, plan and get from the master plan
 * tests against the "plan-special" input.
 */
package kd.pccs.placs.opplugin;

import static kd.pccs.placs.opplugin.MasterPlanOpTest.get;
import static kd.pccs.placs.opplugin.MasterPlanOpTest.plan;
import static kd.pccs.placs.opplugin.MasterPlanOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class SpecialPlanSubmitOpTest {

	private static final String PLAN = "placs_specialplan";

	@Test
	void submitChecksOnlyLeafRowsOfAMajorChangePlanAgainstTheirLinkedAncestor() throws Exception {
		// rows outside: a non-leaf, a leaf with no linked ancestor, a main-plan type, a first version
		OperationResult result = run("plan-special", in -> { }, "submit", PLAN, 1101L, 1102L, 1103L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		assertEquals("B", get(PLAN, 1103, "billstatus"));
	}

	@Test
	void aLeafOutsideItsNearestLinkedAncestorsDatesIsRejected() throws Exception {
		for (String[] change : new String[][] {{"planstarttime", "1999-12-31"}, {"planendtime", "2001-01-01"}}) {
			// Each pass reloads a fresh input and moves one date of row index 3 in plan index 1
			// past the ancestor's range.
			OperationResult result = run("plan-special", in -> plan(in, PLAN, 1, 3).addProperty(change[0], change[1]), "submit", PLAN, 1101L, 1102L, 1103L);

			// The list comparison proves there is exactly one message, with zero-based row 3
			// reported as row 4.
			assertEquals(Collections.singletonList("第4行任务超过1行主项计划任务时间范围，请修改。"), result.getMessages());
			assertEquals("A", get(PLAN, 1101, "billstatus"));
		}
	}
}
