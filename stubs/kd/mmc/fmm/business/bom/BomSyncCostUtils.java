/*
 * Plain stand-in for the costing app: logs which BOMs it would hand over.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BomSyncCostUtils {

	private static final Log log = LogFactory.getLog(BomSyncCostUtils.class);

	public static void syncCost(DynamicObject[] boms, String ecnBillNo, Long ecnBillId) {
		List<String> numbers = new ArrayList<>(boms.length);
		for(DynamicObject bom : boms){
			numbers.add(bom.getString("number"));
		}
		log.info("ECN " + ecnBillNo + " (" + ecnBillId + ") hands BOMs " + numbers + " to costing");
	}
}
