package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM变更扩展，ECNUpdateBomBusiness在保存、提交审核BOM前后调用
 */
public interface IECNUpdateBomExt {

	/**
	 * 新BOM提交审核之前
	 */
	void beforeSubmitByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList);

	/**
	 * 新BOM提交审核之后
	 */
	void afterAuditByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList);

	/**
	 * 更新已有BOM之前
	 */
	void beforeUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms);

	/**
	 * 更新已有BOM之后
	 */
	void afterUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms);
}
