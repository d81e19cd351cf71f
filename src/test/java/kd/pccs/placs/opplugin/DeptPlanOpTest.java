/*
 * Tests the department plan operations submit, unsubmit and audit, together with the validator.
 * Each test calls MasterPlanOpTest.run with the plan-dept fixture, a change to its JSON, an
 * operation and the plan ids. It then reads stored plans, rows and tasks through get, rows and
 * TestData.
 */
package kd.pccs.placs.opplugin;

import static kd.pccs.placs.opplugin.MasterPlanOpTest.get;
import static kd.pccs.placs.opplugin.MasterPlanOpTest.plan;
import static kd.pccs.placs.opplugin.MasterPlanOpTest.rows;
import static kd.pccs.placs.opplugin.MasterPlanOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class DeptPlanOpTest {

	private static final String PLAN = "placs_deptplan";
	private static final String TASK = "placs_task";

	@Test
	void submitMovesUnstartedRowsWithoutARelationTaskByTheirDates() throws Exception {
		// The empty lambda runs the fixture unchanged.
		OperationResult result = run("plan-dept", in -> { }, "submit", PLAN, 1201L, 1202L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		// Submit moves plan 1201 to B.
		assertEquals("B", get(PLAN, 1201, "planstatus"));
		// started, not yet started, overdue, related (kept), already in progress (kept)
		assertEquals("1,0,2,0,1", rows(PLAN, 1201, "completionstatus"));
		// Plan 1202's single row ends as 1.
		assertEquals("1", rows(PLAN, 1202, "completionstatus"));
	}

	@Test
	void unsubmitReturnsThePlanToCreating() throws Exception {
		// The plan is set to B before unsubmit, so the test sees A come back.
		assertTrue(run("plan-dept", in -> plan(in, PLAN, 1).addProperty("planstatus", "B"), "unsubmit", PLAN, 1201L).isSuccess());
		assertEquals("A", get(PLAN, 1201, "planstatus"));
	}

	@Test
	void auditPublishesTheRowsRetiresThePredecessorMovesWhatReferredToTheOldTasksAndHandsOnTheAuditor() throws Exception {
		assertTrue(run("plan-dept", in -> { }, "audit", PLAN, 1201L, 1202L).isSuccess());

		assertEquals("C", get(PLAN, 1202, "planstatus"));
		// Every row of plan 1201 ends latest and with status C.
		assertEquals("1,1,1,1,1", rows(PLAN, 1201, "islatest"));
		assertEquals("C,C,C,C,C", rows(PLAN, 1201, "status"));
		// Plan 1201 and tasks 6005 and 6101 all end with assigner 1.
		assertEquals("1 1 1", get(PLAN, 1201, "assigner") + " " + get(TASK, 6005, "assigner") + " " + get(TASK, 6101, "assigner"));
		// Predecessor plan 1200 ends as history, both of its rows stop being latest, and task
		// 6001's colour reads yellow.
		assertEquals("D 0,0 yellow", get(PLAN, 1200, "planstatus") + " " + rows(PLAN, 1200, "islatest") + " " + get(TASK, 6001, "riskcolor"));
		// Work-hours records 601 and 602 end on tasks 6001 and 6002.
		assertEquals("6001 6002", get("placs_workhours", 601, "task") + " " + get("placs_workhours", 602, "task"));
		assertEquals("6001", get(TASK, 2600, "meettask"));
		// Only the first row gets a meeting assignment count; the others stay null.
		assertEquals("1,null,null,null,null", rows(PLAN, 1201, "meetassigncount"));
		// repointed when it has a plan type or its person plan exists
		assertEquals("6001 6002 2202", get(TASK, 2800, "relationtask") + " " + get(TASK, 2801, "relationtask") + " " + get(TASK, 2802, "relationtask"));
		// tasks related to a row take its people; without co-helpers theirs are cleared
		assertEquals("2 300 3 301", people(2800L));
		// An empty collection joins to an empty string, so the two trailing spaces mean no
		// co-helpers.
		assertEquals("3 301  ", people(2700L));
		assertEquals("3 301  ", people(2803L));
	}

	@Test
	void onlyAVersionAboveOneWithAPrechangePlanRetiresIt() throws Exception {
		// Each change is run on its own: a version of 1.0, or a prechange plan of 0.
		for (Consumer<JsonObject> change : Arrays.<Consumer<JsonObject>>asList(in -> plan(in, PLAN, 1).addProperty("version", 1.0),
				in -> plan(in, PLAN, 1).addProperty("prechangeplan", 0))) {
			assertTrue(run("plan-dept", change, "audit", PLAN, 1201L).isSuccess());
			// In both cases plan 1200 stays published with both rows latest, and task 6001's
			// colour reads red.
			assertEquals("C 1,1 red", get(PLAN, 1200, "planstatus") + " " + rows(PLAN, 1200, "islatest") + " " + get(TASK, 6001, "riskcolor"));
		}
	}

	@Test
	void validatorRejectsAPlanWithoutRowsAndRepeatedNames() throws Exception {
		OperationResult result = run("plan-dept", in -> {
			plan(in, PLAN, 2).add("taskentity", new JsonArray());
			// The fifth row is renamed c, the same as the third row's name, which causes the
			// duplicate message. The second plan, named B, loses all its rows.
			plan(in, PLAN, 1, 4).addProperty("name", "c");
		}, "submit", PLAN, 1201L, 1202L);
		// The first plan's duplicate message comes before the second plan's missing-rows message.
		assertEquals(Arrays.asList("第3行与第5行的任务名称重复，请修改。", "单据B的分录中缺少任务行，请要执行的任务行。"), result.getMessages());
	}

	@Test
	void submitNeedsResultDocumentsAndChildDatesWithinTheParents() throws Exception {
		// Removing the result documents of the first row blocks submit.
		assertRejected("请录入当前计划第1行：“成果明细”。", in -> plan(in, PLAN, 1, 0).remove("taskresultdocentry"));
		// A child row that starts before its parent's start is rejected.
		assertRejected("任务名称为c的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", in -> plan(in, PLAN, 1, 2).addProperty("taskstarttimetx", "1999-12-31"));
		// A child row that ends after its parent's end is rejected.
		assertRejected("任务名称为c的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", in -> plan(in, PLAN, 1, 2).addProperty("taskendtimetx", "2100-01-01"));
		// A row whose end falls before its own start is rejected.
		assertRejected("任务名称为t的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", in -> plan(in, PLAN, 2, 0).addProperty("taskendtimetx", "1999-01-01"));
	}

	@Test
	void aChildOrParentWithoutADateIsNotComparedOnSubmit() throws Exception {
		OperationResult result = run("plan-dept", in -> {
			// The parent's end and the child's start are removed, and submit still succeeds.
			plan(in, PLAN, 1, 0).remove("taskendtimetx");
			plan(in, PLAN, 1, 2).remove("taskstarttimetx");
		}, "submit", PLAN, 1201L, 1202L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		assertEquals("B", get(PLAN, 1201, "planstatus"));
	}

	/**
	 * Each rejection must also leave plan 1201 in status A.
	 */
	private static void assertRejected(String message, Consumer<JsonObject> change) throws Exception {
		OperationResult result = run("plan-dept", change, "submit", PLAN, 1201L, 1202L);
		assertFalse(result.isSuccess());
		assertEquals(message, result.getMessages().get(0));
		assertEquals("A", get(PLAN, 1201, "planstatus"));
	}

	/** Responsible person, department, co-helper persons and departments of a task. */
	private static String people(long id) {
		DynamicObject task = TestData.record(TASK, id);
		return task.getString("responsibleperson") + " " + task.getString("responsibledept") + " " + keys(task, "multicooperationperson")
				+ " " + keys(task, "multicooperationdept");
	}

	private static String keys(DynamicObject task, String field) {
		// Ids are joined with commas in row order.
		return task.getDynamicObjectCollection(field).stream().map(r -> r.getString("fbasedataid")).collect(Collectors.joining(","));
	}
}
