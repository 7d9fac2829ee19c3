/*
 * Builds one of each record the update reads and saves each through SaveServiceHelper before
 * calling execUpdate, which is handed only the notice and must find the rest by key. The ids tie
 * the records together: change rows for M002 and M003 point at component entry ids 102 and 103,
 * and the add row uses 0 for no target. The notice's product entry names the change BOM by id 300
 * and the BOM as an object. Afterwards the BOM is loaded again by id 100, so the printed rows and
 * the returned warning text show what was stored.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ECNUpdateBomBusiness;

/**
 * Plays the platform's part: stores a BOM, its change BOM and a notice in the stand-in platform,
 * applies the notice in place (version control A) and prints the BOM as it is stored afterwards.
 */
public class ECNUpdateBomExample {

	/**
	 * throws Exception covers the ParseException that SimpleDateFormat.parse declares.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date validDate = sdf.parse("2020-01-01 00:00:00");
		Date invalidDate = sdf.parse("2099-12-31 00:00:00");
		// actTime lies between validDate and invalidDate, so the change takes effect inside the
		// rows' current valid range.
		Date actTime = sdf.parse("2027-01-01 00:00:00");
		RequestContext.get().setCurrUserId(7L);

		DynamicObject org = newObject("bos_org", 1L, "ORG01");
		// Five slots so that materials[i] holds M00i for i from 1 to 4; slot 0 stays null.
		DynamicObject[] materials = new DynamicObject[5];
		for(int i = 1; i <= 4; i++){
			materials[i] = newObject("bd_material", 10L + i, "M00" + i);
			// Each material gets an enabled manufacturing record in the org; the tests show that
			// new BOMs drop materials without one.
			DynamicObject mft = newObject("bd_materialmftinfo", 20L + i, null);
			mft.set("masterid", materials[i]);
			mft.set("createorg", org);
			mft.set("enable", "1");
			SaveServiceHelper.save(new DynamicObject[]{mft});
		}
		DynamicObject coProduct = newObject("bd_material", 30L, "C001");

		DynamicObject bom = newObject("pdm_mftbom", 100L, "BOM-0001");
		bom.set("createorg", org);
		bom.set("status", "C");
		DynamicObjectCollection bomEntries = bom.getDynamicObjectCollection("entry");
		for(int i = 1; i <= 3; i++){
			DynamicObject entry = bomEntries.addNew();
			entry.set("id", 100L + i);
			entry.set("seq", i);
			entry.set("entrymaterialid", materials[i]);
			entry.set("entryqtynumerator", 2);
			entry.set("entryvaliddate", validDate);
			entry.set("entryinvaliddate", invalidDate);
		}
		DynamicObject copEntry = bom.getDynamicObjectCollection("copentry").addNew();
		copEntry.set("id", 201L);
		copEntry.set("copentrymaterialid", coProduct);
		copEntry.set("copentryvaliddate", validDate);
		copEntry.set("copentryinvaliddate", invalidDate);
		SaveServiceHelper.save(new DynamicObject[]{bom});

		// The change BOM adds M004, changes the quantity of M002 and disables M003.
		DynamicObject ecoBom = newObject("pdm_ecobom", 300L, null);
		ecoBom.set("createorg", org);
		DynamicObjectCollection ecoEntries = ecoBom.getDynamicObjectCollection("entry");
		// Each change row holds its mode, the target BOM entry id, the material and the quantity
		// numerator.
		Object[][] changes = {{"A", 0L, materials[4], 1}, {"B", 102L, materials[2], 2}, {"C", 102L, materials[2], 3}, {"D", 103L, materials[3], 2}};
		for(Object[] change : changes){
			DynamicObject ecoEntry = ecoEntries.addNew();
			ecoEntry.set("entrymode", change[0]);
			ecoEntry.set("entrybomentryid", change[1]);
			ecoEntry.set("entrymaterialid", change[2]);
			ecoEntry.set("entryqtynumerator", change[3]);
			ecoEntry.set("acttime", actTime);
			ecoEntry.set("entryinvaliddate", invalidDate);
		}
		SaveServiceHelper.save(new DynamicObject[]{ecoBom});

		DynamicObject ecnBill = newObject("pdm_ecn", 400L, null);
		ecnBill.set("billno", "ECN-0001");
		ecnBill.set("changetype", "A");
		ecnBill.set("org", org);
		DynamicObject pentry = ecnBill.getDynamicObjectCollection("pentry").addNew();
		// Version control A changes this BOM in place; B and D would create a new BOM instead.
		pentry.set("entryversioncontrol", "A");
		pentry.set("ecobomid", 300L);
		pentry.set("pentrybom", bom);
		SaveServiceHelper.save(new DynamicObject[]{ecnBill});

		String warnMsg = ECNUpdateBomBusiness.getInstance().execUpdate(ecnBill);

		DynamicObject storedBom = BusinessDataServiceHelper.load(new Object[]{100L}, "pdm_mftbom")[0];
		for(DynamicObject entry : storedBom.getDynamicObjectCollection("entry")){
			// The matching test expects rows M001, M002, M002, M003 and M004, with the old M002
			// row and the M003 row closed one second before actTime and the new rows valid from
			// it.
			System.out.println(entry.getString("seq") + " " + entry.getDynamicObject("entrymaterialid").getString("number")
					+ " qty " + entry.getString("entryqtynumerator") + " valid " + sdf.format(entry.getDate("entryvaliddate"))
					+ " invalid " + sdf.format(entry.getDate("entryinvaliddate")) + " group " + entry.getString("entryreplacegroup"));
		}
		System.out.println("warning: \"" + warnMsg + "\"");
	}

	private static DynamicObject newObject(String entity, long id, String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		obj.set("number", number);
		return obj;
	}
}
