/*
 * Every one of the four hooks has an empty body and ignores its notice and BOM arguments, so a
 * subclass need override only the hooks it uses.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM变更扩展的默认实现，不做任何处理
 */
public class ECNUpdateBomExtPlugin implements IECNUpdateBomExt {

	@Override
	public void beforeSubmitByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList) {
	}

	@Override
	public void afterAuditByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList) {
	}

	@Override
	public void beforeUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms) {
	}

	@Override
	public void afterUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms) {
	}
}
