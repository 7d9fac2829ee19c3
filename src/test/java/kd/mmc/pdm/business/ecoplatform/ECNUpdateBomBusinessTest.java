/*
 * Helpers at the bottom build and save the records each test needs, and assertions then read
 * DataStore directly. setUp gives each test an org and four materials with enabled manufacturing
 * records in it, so those materials pass the material checks. The three version controls are
 * covered: A changes the stored BOM in place, B copies it into a new BOM for a new version, and D
 * builds a new BOM from the change BOM alone. Several rejection tests also reload the BOM to show
 * that the failed notice left its rows as saved.
 */
package kd.mmc.pdm.business.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the platform's part: stores BOMs, change BOMs and notices in the stand-in platform, runs
 * ECNUpdateBomBusiness and reads back what the store holds.
 */
class ECNUpdateBomBusinessTest {

	/**
	 * Millisecond times ordered VALID < ACT < INVALID, so the change time of every change row
	 * falls inside each row's valid range.
	 */
	private static final Date VALID = new Date(1577836800000L);

	private static final Date INVALID = new Date(4102358400000L);

	private static final Date ACT = new Date(1893456000000L);

	private final ECNUpdateBomBusiness business = ECNUpdateBomBusiness.getInstance();

	private DynamicObject org;

	private DynamicObject m1, m2, m3, m4;

	@BeforeEach
	void setUp() {
		// The in-place test expects this user id as the modifier of the updated BOM.
		RequestContext.get().setCurrUserId(7L);
		org = newObject("bos_org");
		m1 = material(true);
		m2 = material(true);
		m3 = material(true);
		m4 = material(true);
	}

	/**
	 * The change BOM has one component row of each mode, plus co-product rows that change, disable
	 * and add; a single version-A notice applies it to the stored BOM.
	 */
	@Test
	void inPlaceChangeUpdatesStoredBom() {
		DynamicObject bom = bom(m1, m2, m3);
		DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
		DynamicObject cop1 = copRow(bom), cop2 = copRow(bom);
		save(bom);
		DynamicObject ecoBom = ecoBom();
		DynamicObject added = ecoRow(ecoBom, "A", null, m4);
		DynamicObject before = ecoRow(ecoBom, "B", rows.get(1), m2);
		DynamicObject after = ecoRow(ecoBom, "C", rows.get(1), m2);
		after.set("entryqtynumerator", 3);
		DynamicObject disabled = ecoRow(ecoBom, "D", rows.get(2), m3);
		DynamicObject copAfter = ecoCopRow(ecoBom, "C", cop1);
		DynamicObject copDisabled = ecoCopRow(ecoBom, "D", cop2);
		// This co-product add row carries copentrytype 10740; the assertions expect it to produce
		// no BOM row and no link.
		DynamicObject copSkipped = ecoCopRow(ecoBom, "A", null);
		copSkipped.set("copentrytype", "10740");
		save(ecoBom);

		// No warning is expected, since every material here has an enabled record.
		assertEquals("", business.execUpdate(notice("A", bom, ecoBom)));

		DynamicObject stored = load(bom);
		DynamicObjectCollection entries = stored.getDynamicObjectCollection("entry");
		// Expected order: untouched m1, the old m2, the new m2 inserted right after it, m3, then
		// the added m4 at the end; seq is renumbered 1 to 5.
		assertEquals(List.of(m1, m2, m2, m3, m4), materials(entries));
		for(int i = 0; i < entries.size(); i++){
			assertEquals(i + 1, entries.get(i).getInt("seq"));
		}
		// Closed rows end at ACT minus 1000 ms, one second before their replacements start, so old
		// and new ranges never overlap.
		Date closed = new Date(ACT.getTime() - 1000);
		assertEquals(closed, entries.get(1).getDate("entryinvaliddate"));
		assertEquals(closed, entries.get(3).getDate("entryinvaliddate"));
		assertEquals(ACT, entries.get(2).getDate("entryvaliddate"));
		assertEquals(3, entries.get(2).getInt("entryqtynumerator"));
		assertEquals(ACT, entries.get(4).getDate("entryvaliddate"));
		// Rows the notice does not touch keep their original invalid date.
		assertEquals(INVALID, entries.get(0).getDate("entryinvaliddate"));
		DynamicObjectCollection copEntries = stored.getDynamicObjectCollection("copentry");
		// Three co-product rows are expected: the two originals plus one for copAfter, and none
		// for copSkipped.
		assertEquals(3, copEntries.size());
		assertEquals(closed, copEntries.get(0).getDate("copentryinvaliddate"));
		assertEquals(ACT, copEntries.get(1).getDate("copentryvaliddate"));
		assertEquals(closed, copEntries.get(2).getDate("copentryinvaliddate"));
		assertTrue(stored.getBoolean("iscoproduct"));
		assertEquals(7L, stored.getLong("modifier"));

		DynamicObject storedEco = load(ecoBom);
		// Add and after rows are repointed to the rows the update inserted, while before and
		// disable rows keep the ids of the rows they closed.
		assertEquals(entries.get(4).getLong("id"), link(storedEco, added));
		assertEquals(rows.get(1).getLong("id"), link(storedEco, before));
		assertEquals(entries.get(2).getLong("id"), link(storedEco, after));
		assertEquals(rows.get(2).getLong("id"), link(storedEco, disabled));
		assertEquals(copEntries.get(1).getLong("id"), copLink(storedEco, copAfter));
		assertEquals(cop2.getLong("id"), copLink(storedEco, copDisabled));
		assertNull(storedEco.getDynamicObjectCollection("copentry").get(2).get("newcopentryid"));
	}

	/**
	 * Version B: the first row is in replacement group 1, and the change BOM has a single after
	 * row for m2.
	 */
	@Test
	void newVersionCopiesBaseBomIntoNewBom() {
		DynamicObject bom = bom(m1, m2);
		DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
		replaceRow(rows.get(0), "1", 1, true);
		save(bom);
		DynamicObject ecoBom = ecoBom();
		DynamicObject after = ecoRow(ecoBom, "C", rows.get(1), m2);
		save(ecoBom);
		DynamicObject version = newObject("pdm_bomversion");
		DynamicObject ecnBill = notice("B", bom, ecoBom);
		// Without this version the notice is rejected, as noticeChecksRejectBeforeAnythingIsStored
		// shows.
		ecnBill.getDynamicObjectCollection("pentry").get(0).set("pentrynewversion", version);

		business.execUpdate(ecnBill);

		// The new BOM has a generated id, so it is found by the version it was given.
		DynamicObject newBom = DataStore.list("pdm_mftbom").stream().filter(other -> version.equals(other.get("version"))).findFirst().get();
		assertEquals("C", newBom.getString("status"));
		// This prefix differs in case from the numbers newObject gives, so the check shows the
		// number was generated rather than copied from the base BOM.
		assertTrue(newBom.getString("number").startsWith("PDM_MFTBOM-"));
		DynamicObjectCollection entries = newBom.getDynamicObjectCollection("entry");
		assertEquals(List.of(m1, m2, m2), materials(entries));
		for(DynamicObject entry : entries){
			assertEquals("ECN", entry.getString("entryecnno"));
			// No copied row keeps an id from the base BOM, and every row carries the notice
			// number.
			assertFalse(rows.stream().anyMatch(row -> row.getLong("id") == entry.getLong("id")));
		}
		// The copied replacement group is renumbered away from 1 in the new BOM.
		assertNotEquals("1", entries.get(0).getString("entryreplacegroup"));
		assertEquals(entries.get(2).getLong("id"), link(load(ecoBom), after));

		// The base BOM stays as saved: two rows, the m2 row not closed, group 1 kept, and no
		// version.
		DynamicObject storedBase = load(bom);
		assertEquals(2, storedBase.getDynamicObjectCollection("entry").size());
		assertEquals(INVALID, storedBase.getDynamicObjectCollection("entry").get(1).getDate("entryinvaliddate"));
		assertEquals("1", storedBase.getDynamicObjectCollection("entry").get(0).getString("entryreplacegroup"));
		assertNull(storedBase.get("version"));
	}

	/**
	 * Version D with no base BOM: the change BOM's two add rows become the new BOM's rows.
	 */
	@Test
	void initialVersionBuildsNewBomFromChangeBom() {
		DynamicObject ecoBom = ecoBom();
		ecoRow(ecoBom, "A", null, m1);
		ecoRow(ecoBom, "A", null, m2);
		save(ecoBom);
		DynamicObject ecnBill = notice("D", null, ecoBom);
		// Saved so that the product entry can be read back from DataStore after the update.
		save(ecnBill);

		assertEquals("", business.execUpdate(ecnBill));

		DynamicObject storedEco = load(ecoBom);
		// The stored change BOM's bomid leads to the new BOM, which takes the change BOM's number.
		DynamicObject newBom = DataStore.get("pdm_mftbom", storedEco.get("bomid"));
		assertEquals("C", newBom.getString("status"));
		assertEquals(newBom.getString("number"), storedEco.getString("number"));
		assertEquals(List.of(m1, m2), materials(newBom.getDynamicObjectCollection("entry")));
		DynamicObject storedPentry = load(ecnBill).getDynamicObjectCollection("pentry").get(0);
		assertEquals(newBom.getPkValue(), storedPentry.getDynamicObject("pentrybom").getPkValue());
	}

	/**
	 * Each notice fails one header or product-entry check, while the change BOM itself is valid.
	 */
	@Test
	void noticeChecksRejectBeforeAnythingIsStored() {
		DynamicObject bom = bom(m1, m2);
		save(bom);
		DynamicObject ecoBom = ecoBom();
		ecoRow(ecoBom, "D", bom.getDynamicObjectCollection("entry").get(1), m2);
		save(ecoBom);

		DynamicObject ecnBill = notice("A", bom, ecoBom);
		ecnBill.set("changetype", "B");
		assertMessage(ecnBill, "变更对象不为BOM");

		ecnBill = notice("A", bom, ecoBom);
		// A second product entry with version D and no product material fails while the first
		// entry is valid; the reload below expects the first entry's disable row not to have been
		// applied.
		DynamicObject invalidPentry = ecnBill.getDynamicObjectCollection("pentry").addNew();
		invalidPentry.set("entryversioncontrol", "D");
		assertMessage(ecnBill, "未录入产品编码");
		assertEquals(INVALID, load(bom).getDynamicObjectCollection("entry").get(1).getDate("entryinvaliddate"));

		// Version A needs a BOM, and version B needs a new version.
		assertMessage(notice("A", null, ecoBom), "未录入BOM");
		assertMessage(notice("B", bom, ecoBom), "未录入新BOM版本");
		ecnBill = notice("D", null, ecoBom);
		// Version D also needs a version once the product material enables BOM versions, which is
		// what BOMVersionUtil.isNeedVersion checks.
		ecnBill.getDynamicObjectCollection("pentry").get(0).getDynamicObject("proentrymaterialid").set("enablebomversion", true);
		assertMessage(ecnBill, "未录入新BOM版本");
	}

	/**
	 * Each case makes row A m1 in group 1 at priority 1 and varies row B's material, priority and
	 * main flag, whether both rows have a plan, and which message is expected.
	 */
	@Test
	void replacementRulesRejectInvalidGroups() {
		// Row B repeats m1 in the same group and priority, with both rows main and both with a
		// plan.
		assertReplaceRule("相同替代组号", true, true, m1, 1, true);
		// the priority rules see rows with a group whether or not they have a replacement plan
		assertReplaceRule("版本号、辅助属性组合重复", false, true, m1, 1, false);
		// Repeating m1 at priority 2 gives a different message.
		assertReplaceRule("同一替代组号不同优先级之间", false, true, m1, 2, true);
		// m2 at the same priority is rejected when both rows are main, and also when neither is
		// and no row has a plan.
		assertReplaceRule("只能存在一个替代主料", false, true, m2, 1, true);
		assertReplaceRule("只能存在一个替代主料", false, false, m2, 1, false);

		// two main materials of one priority pass when their valid ranges do not overlap
		DynamicObject bom = bom(m1, m2, m3);
		// Row A ends exactly at ACT and row B starts one second later, so the ranges do not
		// overlap.
		DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
		replaceRow(rows.get(0), "1", 1, true).set("entryinvaliddate", ACT);
		replaceRow(rows.get(1), "1", 1, true).set("entryvaliddate", new Date(ACT.getTime() + 1000));
		assertDoesNotThrow(() -> runDisablingLastRow(bom));

		// a notice that also creates a BOM stores no new BOM when an updated BOM fails a rule
		DynamicObject failing = bom(m1, m1, m3);
		// Rows 0 and 1 repeat m1 in group 1 at priorities 1 and 2.
		replaceRow(failing.getDynamicObjectCollection("entry").get(0), "1", 1, true);
		replaceRow(failing.getDynamicObjectCollection("entry").get(1), "1", 2, true);
		// The new-BOM entry comes first in the notice, yet no stored BOM contains m4 after the
		// failure.
		KDBizException e = assertThrows(KDBizException.class, () -> runDisablingLastRow(failing, m4));
		assertTrue(e.getMessage().contains("相同替代组号"), e.getMessage());
		assertFalse(DataStore.list("pdm_mftbom").stream().anyMatch(other -> materials(other.getDynamicObjectCollection("entry")).contains(m4)));
	}

	/**
	 * The BOM uses group 1, and the change BOM adds rows in groups 1 and 5; the colliding 1 is
	 * expected to become 2 in both the BOM and the stored change row, while 5 is kept.
	 */
	@Test
	void addedRowReplacementGroupCollidingWithBomIsRenumbered() {
		DynamicObject bom = bom(m1);
		replaceRow(bom.getDynamicObjectCollection("entry").get(0), "1", 1, true);
		save(bom);
		DynamicObject ecoBom = ecoBom();
		DynamicObject colliding = replaceRow(ecoRow(ecoBom, "A", null, m2), "1", 1, true);
		replaceRow(ecoRow(ecoBom, "A", null, m3), "5", 1, true);
		save(ecoBom);

		business.execUpdate(notice("A", bom, ecoBom));

		DynamicObjectCollection entries = load(bom).getDynamicObjectCollection("entry");
		assertEquals("1", entries.get(0).getString("entryreplacegroup"));
		assertEquals("2", entries.get(1).getString("entryreplacegroup"));
		assertEquals("5", entries.get(2).getString("entryreplacegroup"));
		assertEquals("2", findRow(load(ecoBom).getDynamicObjectCollection("entry"), colliding).getString("entryreplacegroup"));
	}

	/**
	 * C and D rows must name a stored component row, co-product disable rows must name a stored
	 * co-product row, and an add row's dates must not be inverted.
	 */
	@Test
	void rowChecksRejectMissingRowsAndInvertedDates() {
		DynamicObject bom = bom(m1);
		save(bom);
		// This row is never added to any BOM, so its id matches no stored row.
		DynamicObject missing = newObject("pdm_mftbom.entry");
		for(String mode : new String[]{"C", "D"}){
			DynamicObject ecoBom = ecoBom();
			ecoRow(ecoBom, mode, missing, m1);
			save(ecoBom);
			assertMessage(notice("A", bom, ecoBom), "无法找到对应的组件分录ID");
		}
		DynamicObject ecoBom = ecoBom();
		ecoCopRow(ecoBom, "D", missing);
		save(ecoBom);
		assertMessage(notice("A", bom, ecoBom), "无法找到对应的联副产品分录ID");

		ecoBom = ecoBom();
		// The invalid date is set to VALID, which is before ACT, so the row would end before it
		// starts.
		ecoRow(ecoBom, "A", null, m2).set("entryinvaliddate", VALID);
		save(ecoBom);
		assertMessage(notice("A", bom, ecoBom), "大于失效日期");
	}

	/**
	 * Version D with three add rows: m1, a material whose record is disabled, and one with no
	 * manufacturing record at all.
	 */
	@Test
	void newBomLosesDisabledAndUnregisteredMaterials() {
		DynamicObject disabled = material(false);
		DynamicObject unregistered = newObject("bd_material");
		DynamicObject ecoBom = ecoBom();
		ecoRow(ecoBom, "A", null, m1);
		ecoRow(ecoBom, "A", null, disabled);
		ecoRow(ecoBom, "A", null, unregistered);
		save(ecoBom);

		String warnMsg = business.execUpdate(notice("D", null, ecoBom));

		// The warning names the first product entry and the numbers of both dropped materials, but
		// not m1.
		assertTrue(warnMsg.startsWith("第1行产品分录"), warnMsg);
		assertTrue(warnMsg.contains(disabled.getString("number")) && warnMsg.contains(unregistered.getString("number")), warnMsg);
		assertFalse(warnMsg.contains(m1.getString("number")), warnMsg);
		DynamicObject newBom = DataStore.get("pdm_mftbom", load(ecoBom).get("bomid"));
		assertEquals(List.of(m1), materials(newBom.getDynamicObjectCollection("entry")));
	}

	/**
	 * A draft BOM passed to submitAndAuditBom ends up stored with status C; a second run on the
	 * stored, audited copy is expected to throw with the given notice number in its message.
	 */
	@Test
	void submitAndAuditBomAuditsStoredBoms() {
		DynamicObject bom = bom(m1);
		bom.set("status", "A");
		business.submitAndAuditBom(new ArrayList<>(List.of(bom)), "ECN");
		assertEquals("C", load(bom).getString("status"));

		KDBizException e = assertThrows(KDBizException.class, () -> business.submitAndAuditBom(Collections.singletonList(load(bom)), "ECN-X"));
		assertTrue(e.getMessage().contains("ECN-X"), e.getMessage());
	}

	/**
	 * replaceRow sets the plan to org, and the set after it keeps org or clears it according to
	 * withPlan. The last check shows that the disable row on row 2 was not applied.
	 */
	private void assertReplaceRule(String message, boolean withPlan, boolean mainA, DynamicObject materialB, int priorityB, boolean mainB) {
		DynamicObject bom = bom(m1, materialB, m3);
		DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
		replaceRow(rows.get(0), "1", 1, mainA).set("entryreplaceplan", withPlan ? org : null);
		replaceRow(rows.get(1), "1", priorityB, mainB).set("entryreplaceplan", withPlan ? org : null);
		KDBizException e = assertThrows(KDBizException.class, () -> runDisablingLastRow(bom));
		assertTrue(e.getMessage().contains(message), e.getMessage());
		assertNull(load(bom).getDynamicObjectCollection("entry").get(2).get("entryecnno"));
	}

	/**
	 * Saves bom and disables its third row in place. When materials are given, a version-D product
	 * entry that builds a new BOM from them is put at index 0, ahead of the in-place entry.
	 */
	private void runDisablingLastRow(DynamicObject bom, DynamicObject... newBomMaterials) {
		save(bom);
		DynamicObject ecoBom = ecoBom();
		ecoRow(ecoBom, "D", bom.getDynamicObjectCollection("entry").get(2), m3);
		save(ecoBom);
		DynamicObject ecnBill = notice("A", bom, ecoBom);
		if(newBomMaterials.length > 0){
			DynamicObject newEcoBom = ecoBom();
			for(DynamicObject material : newBomMaterials){
				ecoRow(newEcoBom, "A", null, material);
			}
			save(newEcoBom);
			ecnBill.getDynamicObjectCollection("pentry").add(0, notice("D", null, newEcoBom).getDynamicObjectCollection("pentry").get(0));
		}
		business.execUpdate(ecnBill);
	}

	private void assertMessage(DynamicObject ecnBill, String message) {
		KDBizException e = assertThrows(KDBizException.class, () -> business.execUpdate(ecnBill));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	/**
	 * Makes a material with a manufacturing record in org whose enable flag is 1 or 0.
	 */
	private DynamicObject material(boolean enable) {
		DynamicObject material = newObject("bd_material");
		DynamicObject mft = newObject("bd_materialmftinfo");
		mft.set("masterid", material);
		mft.set("createorg", org);
		mft.set("enable", enable ? "1" : "0");
		save(mft);
		return material;
	}

	/**
	 * Rows get generated ids because change rows refer to them by id; seq is left unset.
	 */
	private DynamicObject bom(DynamicObject... materials) {
		DynamicObject bom = newObject("pdm_mftbom");
		bom.set("createorg", org);
		bom.set("status", "C");
		for(DynamicObject material : materials){
			DynamicObject row = bom.getDynamicObjectCollection("entry").addNew();
			row.set("id", ORM.create().genLongId("pdm_mftbom.entry"));
			row.set("entrymaterialid", material);
			row.set("entryvaliddate", VALID);
			row.set("entryinvaliddate", INVALID);
		}
		return bom;
	}

	/**
	 * Each co-product row gets a new material, with validity dates as for component rows.
	 */
	private DynamicObject copRow(DynamicObject bom) {
		DynamicObject row = bom.getDynamicObjectCollection("copentry").addNew();
		row.set("id", ORM.create().genLongId("pdm_mftbom.copentry"));
		row.set("copentrymaterialid", newObject("bd_material"));
		row.set("copentryvaliddate", VALID);
		row.set("copentryinvaliddate", INVALID);
		return row;
	}

	/**
	 * Returns the row so callers can chain further sets.
	 */
	private DynamicObject replaceRow(DynamicObject row, String group, int priority, boolean main) {
		row.set("entryreplacegroup", group);
		row.set("entryreplaceplan", org);
		row.set("reppriority", priority);
		row.set("entryisreplaceplanmm", main);
		return row;
	}

	private DynamicObject ecoBom() {
		DynamicObject ecoBom = newObject("pdm_ecobom");
		ecoBom.set("createorg", org);
		return ecoBom;
	}

	/**
	 * Add rows pass null for bomRow, which leaves entrybomentryid empty; every row takes effect at
	 * ACT.
	 */
	private DynamicObject ecoRow(DynamicObject ecoBom, String mode, DynamicObject bomRow, DynamicObject material) {
		DynamicObject row = ecoBom.getDynamicObjectCollection("entry").addNew();
		row.set("id", ORM.create().genLongId("pdm_ecobom.entry"));
		row.set("entrymode", mode);
		row.set("entrybomentryid", bomRow == null ? null : bomRow.getPkValue());
		row.set("entrymaterialid", material);
		row.set("acttime", ACT);
		row.set("entryinvaliddate", INVALID);
		return row;
	}

	/**
	 * oldcopentryid names the co-product row being changed or disabled.
	 */
	private DynamicObject ecoCopRow(DynamicObject ecoBom, String mode, DynamicObject bomCopRow) {
		DynamicObject row = ecoBom.getDynamicObjectCollection("copentry").addNew();
		row.set("id", ORM.create().genLongId("pdm_ecobom.copentry"));
		row.set("copentrymode", mode);
		row.set("oldcopentryid", bomCopRow == null ? null : bomCopRow.getPkValue());
		row.set("copacttime", ACT);
		row.set("copentryinvaliddate", INVALID);
		return row;
	}

	/**
	 * Builds a header with billno ECN and a single product entry. Its product material is new and
	 * has no enablebomversion set, and bom may be null.
	 */
	private DynamicObject notice(String versionControl, DynamicObject bom, DynamicObject ecoBom) {
		DynamicObject ecnBill = newObject("pdm_ecn");
		ecnBill.set("billno", "ECN");
		ecnBill.set("changetype", "A");
		ecnBill.set("org", org);
		DynamicObject pentry = ecnBill.getDynamicObjectCollection("pentry").addNew();
		pentry.set("entryversioncontrol", versionControl);
		pentry.set("ecobomid", ecoBom.getPkValue());
		pentry.set("pentrybom", bom);
		pentry.set("proentrymaterialid", newObject("bd_material"));
		return ecnBill;
	}

	/**
	 * bomentry is the link the update writes, whereas ecoRow sets only entrybomentryid.
	 */
	private static long link(DynamicObject storedEco, DynamicObject ecoRow) {
		return findRow(storedEco.getDynamicObjectCollection("entry"), ecoRow).getLong("bomentry");
	}

	private static long copLink(DynamicObject storedEco, DynamicObject ecoCopRow) {
		return findRow(storedEco.getDynamicObjectCollection("copentry"), ecoCopRow).getLong("newcopentryid");
	}

	/**
	 * Matches by primary key; get() throws NoSuchElementException when no row matches.
	 */
	private static DynamicObject findRow(List<DynamicObject> rows, DynamicObject row) {
		return rows.stream().filter(other -> other.getPkValue().equals(row.getPkValue())).findFirst().get();
	}

	private static List<DynamicObject> materials(List<DynamicObject> rows) {
		List<DynamicObject> materials = new ArrayList<>(rows.size());
		rows.forEach(row -> materials.add(row.getDynamicObject("entrymaterialid")));
		return materials;
	}

	/**
	 * Numbers are the entity name, a dash and the id, so they differ per record and can be
	 * searched for in warnings.
	 */
	private static DynamicObject newObject(String entity) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", ORM.create().genLongId(entity));
		obj.set("number", entity + "-" + obj.getPkValue());
		return obj;
	}

	private static void save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[]{obj});
	}

	/**
	 * Reads the stored record by type and key, not the in-memory object the test built.
	 */
	private static DynamicObject load(DynamicObject obj) {
		return DataStore.get(obj.getDataEntityType(), obj.getPkValue());
	}
}
