/*
 * Stand-in for the BOM app's replacement group utilities.
 */
package kd.mmc.fmm.business.bom;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class BomReplaceUtils {

	/**
	 * The highest entryreplacegroup that is a whole number, 0 when there is none.
	 */
	public static int getMaxReplacementGroupNo(DynamicObjectCollection rows) {
		int max = 0;
		for(DynamicObject row : rows){
			String groupNo = row.getString("entryreplacegroup");
			if(groupNo != null && groupNo.trim().matches("\\d{1,9}")){
				max = Math.max(max, Integer.parseInt(groupNo.trim()));
			}
		}
		return max;
	}

	public static Set<String> getAllReplacementGroupNo(DynamicObjectCollection rows) {
		Set<String> groupNos = new HashSet<>(16);
		for(DynamicObject row : rows){
			String groupNo = row.getString("entryreplacegroup");
			if(StringUtils.isNotBlank(groupNo)){
				groupNos.add(groupNo);
			}
		}
		return groupNos;
	}

	public static String transformReplacementNo(int replacementNo) {
		return String.valueOf(replacementNo);
	}
}
