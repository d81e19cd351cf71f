/*
 * Tests the data repair operations of placs_databackup. Each test loads one named section of the
 * databackup-tasks fixture, runs a single operation on record 1 with the section's tasks in place,
 * and then reads the stored task fields back through TestData. The private helpers at the end only
 * shorten those reads.
 */
package kd.pccs.placs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.entity.operate.result.OperationResult;

class DataBackupOpTest {

	private static final String DATABACKUP = "placs_databackup";

	/**
	 * After the run, tasks 207, 201 and 202 hold source 33, task 208 holds 34, tasks 203 to 205
	 * hold 36, and task 206 has none.
	 */
	@Test
	void fixtasksourceKeepsASourceAndTriesRelationTaskThenOwnPlanTypeThenMasterPlanThenPlanKind() throws Exception {
		load("fix");
		succeeds("fixtasksource");
		assertEquals("33", source(207));
		assertEquals("34", source(208));
		assertEquals("33", source(201));
		assertEquals("33", source(202));
		assertEquals("36", source(203));
		assertEquals("36", source(204));
		assertEquals("36", source(205));
		assertNull(source(206));
	}

	/**
	 * Records 31 and 33 end with the numbers and plan types shown, the old field of record 31 is
	 * cleared, and there are exactly two records of each entity, so nothing is duplicated.
	 */
	@Test
	void synctasksourceandplantypeUpdatesWhatExistsAndSavesWhatNotPerMajorType() throws Exception {
		load("sync");
		succeeds("synctasksourceandplantype");
		assertEquals("MT33", TestData.record("placs_tasksource", 33L).getString("number"));
		assertEquals("部门计划", TestData.record("placs_tasksource", 33L).getString("name"));
		assertEquals("1", TestData.record("placs_plantype", 31L).getString("plantype"));
		assertEquals("9", TestData.record("placs_plantype", 31L).getString("group"));
		assertEquals("MT31", TestData.record("placs_tasksource", 31L).getString("number"));
		assertNull(TestData.record("placs_tasksource", 31L).getString("old"));
		assertEquals("3", TestData.record("placs_plantype", 33L).getString("plantype"));
		assertEquals(2, TestData.records("placs_tasksource").size());
		assertEquals(2, TestData.records("placs_plantype").size());
	}

	/**
	 * Task 201 gains person 1 and department 300, task 202 ends with both multi-selects empty, and
	 * task 203 keeps persons 2 and 3 with department 301.
	 */
	@Test
	void upgradecooperationdataMovesSingleValuesInAndClearsAMultiSelectWithAnEmptyRowOnly() throws Exception {
		load("coop");
		succeeds("upgradecooperationdata");
		assertEquals(Arrays.asList(1L), ids(201, "multicooperationperson"));
		assertEquals(Arrays.asList(300L), ids(201, "multicooperationdept"));
		assertTrue(ids(202, "multicooperationperson").isEmpty());
		assertTrue(ids(202, "multicooperationdept").isEmpty());
		assertEquals(Arrays.asList(2L, 3L), ids(203, "multicooperationperson"));
		assertEquals(Arrays.asList(301L), ids(203, "multicooperationdept"));
	}

	/**
	 * Only task 201 gets its description replaced; tasks 202 to 205 keep the value 旧.
	 */
	@Test
	void updatecompletedescCopiesExactlyOneReportOnALatestCheckedUndecomposedTask() throws Exception {
		load("desc");
		succeeds("updatecompletedesc");
		assertEquals("完成", desc(201));
		assertEquals("旧", desc(202));
		assertEquals("旧", desc(203));
		assertEquals("旧", desc(204));
		assertEquals("旧", desc(205));
	}

	/**
	 * Tasks 103 and 104 end pointing at 102, task 113 at 112, task 124 at 123, and tasks 105 and
	 * 106 keep 101.
	 */
	@Test
	void updateadjustpretaskPointsLatestTasksAtTheLatestVersionOfTheirPreTask() throws Exception {
		load("pre");
		succeeds("updateadjustpretask");
		assertEquals("102", pre(103));
		assertEquals("102", pre(104));
		assertEquals("112", pre(113));
		// changed twice: the latest version, not the one in between
		assertEquals("123", pre(124));
		assertEquals("101", pre(105));
		assertEquals("101", pre(106));
	}

	/**
	 * The section is filtered down to tasks without a pre-task plus task 105, so there is nothing
	 * left to repoint and the operation must fail.
	 */
	@Test
	void updateadjustpretaskWithNoOutdatedPreTaskFails() throws Exception {
		JsonObject input = section("pre");
		JsonArray tasks = new JsonArray();
		input.getAsJsonArray("placs_task").forEach(t -> {
			if (!t.getAsJsonObject().has("pretask") || t.getAsJsonObject().get("id").getAsLong() == 105L) {
				tasks.add(t);
			}
		});
		input.add("placs_task", tasks);
		TestData.load(input);
		OperationResult result = TestData.run("updateadjustpretask", DATABACKUP, 1L);
		assertFalse(result.isSuccess());
		// The failure message is checked first, then task 105 is checked to still point at 101.
		assertEquals("前置任务无需修复。", result.getMessages().get(0));
		assertEquals("101", pre(105));
	}

	/**
	 * The operation runs twice, and task 201 still holds type 81 once, which shows that a rerun
	 * adds no second copy.
	 */
	@Test
	void updateachievementnodedataAddsTheResultTypeOnceAndOnlyToNodes() throws Exception {
		load("ach");
		succeeds("updateachievementnodedata");
		assertEquals(Arrays.asList(81L), ids(201, "transactiontype"));
		succeeds("updateachievementnodedata");
		assertEquals(Arrays.asList(81L), ids(201, "transactiontype"));
		assertEquals(Arrays.asList(81L), ids(202, "transactiontype"));
		// Type 81 comes after the 82 that was already there, so the new type is appended.
		assertEquals(Arrays.asList(82L, 81L), ids(203, "transactiontype"));
		assertEquals(Arrays.asList(82L), ids(204, "transactiontype"));
	}

	/**
	 * Task 401 picks up source, type, plan type, project and meeting task from the fixture's
	 * meeting task data, while task 407 keeps 305.
	 */
	@Test
	void updatemeetassigntaskdataCopiesTheMeetingTaskMovesLinksAndCountsCheckedTasks() throws Exception {
		load("meet");
		succeeds("updatemeetassigntaskdata");
		assertEquals("31", task(401).getString("tasksource"));
		assertEquals("92", task(401).getString("tasktype"));
		assertEquals("31", task(401).getString("belongplantype"));
		assertEquals("500", task(401).getString("project"));
		assertEquals("302", task(401).getString("meettask"));
		assertEquals("302", task(405).getString("meettask"));
		// an outdated meeting task without a source task keeps its links
		assertEquals("305", task(407).getString("meettask"));
		// Tasks 302, 303, 301 and 304 end with counts 2, 1, 0 and 5.
		assertEquals(2, task(302).getInt("meetassigncount"));
		assertEquals(1, task(303).getInt("meetassigncount"));
		assertEquals(0, task(301).getInt("meetassigncount"));
		assertEquals(5, task(304).getInt("meetassigncount"));
	}

	/**
	 * Tasks 501 to 505 end with plan statuses A, B, C, D and A.
	 */
	@Test
	void backupplanstatusforassigntaskSetsAssignTasksPlanStatusByStatusAndLatest() throws Exception {
		load("plan");
		succeeds("backupplanstatusforassigntask");
		assertEquals("A", task(501).getString("planstatus"));
		assertEquals("B", task(502).getString("planstatus"));
		assertEquals("C", task(503).getString("planstatus"));
		assertEquals("D", task(504).getString("planstatus"));
		assertEquals("A", task(505).getString("planstatus"));
	}


	/**
	 * Each test reads the fixture file again and takes one named section from it.
	 */
	private static JsonObject section(String name) throws Exception {
		return TestData.read("databackup-tasks").getAsJsonObject(name);
	}

	private static void load(String name) throws Exception {
		TestData.load(section(name));
	}

	/**
	 * On failure, the operation's messages become the assertion message.
	 */
	private static void succeeds(String operation) {
		OperationResult result = TestData.run(operation, DATABACKUP, 1L);
		assertTrue(result.isSuccess(), result.getMessages().toString());
	}

	private static kd.bos.dataentity.entity.DynamicObject task(long id) {
		return TestData.record("placs_task", id);
	}

	private static String source(long id) {
		return task(id).getString("tasksource");
	}

	private static String desc(long id) {
		return task(id).getString("completedescription");
	}

	private static String pre(long id) {
		return task(id).getString("pretask");
	}

	/**
	 * Reads the base data ids of a multi-select field in row order, so the tests also check the
	 * order.
	 */
	private static List<Long> ids(long id, String field) {
		return task(id).getDynamicObjectCollection(field).stream().map(row -> row.getLong("fbasedataid")).collect(Collectors.toList());
	}
}
