/*
 * Stand-in for the platform's operation service, with the two operations of a bill's workflow:
 * submit takes status A (saved) to B (submitted) and audit takes B to C (audited). Each stores the
 * objects, or fails without storing any when one is not in the status that the operation needs.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs) {
		boolean isSubmit = "submit".equals(operationKey);
		String fromStatus = isSubmit ? "A" : "B";
		for(DynamicObject obj : objs){
			if(!fromStatus.equals(obj.getString("status"))){
				return new OperationResult(entity + " " + obj.getString("number") + ": " + operationKey + " needs status " + fromStatus);
			}
		}
		for(DynamicObject obj : objs){
			obj.set("status", isSubmit ? "B" : "C");
		}
		SaveServiceHelper.save(objs);
		return new OperationResult(null);
	}
}
