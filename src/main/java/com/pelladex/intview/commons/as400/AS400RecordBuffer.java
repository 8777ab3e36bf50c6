/*
 * Builds an AS400 record description from video fields and counts how many it has added. Numeric
 * fields become packed-decimal descriptions and all other fields become text descriptions, with
 * the CCSID set explicitly.
 */
package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.video.VideoField;

public class AS400RecordBuffer extends AS400GenericRecordBuffer {
	
		
	private int numberOfFields = 0;	

	public AS400RecordBuffer(VideoBufferType buffType) {
		super(buffType);
		numberOfFields = 0;
	}

	/**
	 * Constant-scope fields return before any description is built, so getNumberOfFields counts
	 * only the fields handed to aSRecord.
	 */
	public void addField(VideoField f) {
		if (f.getScope() == VideoFieldScope.CONSTANT) return;
		
		FieldDescription fd = null;
		// Numeric fields use the field length as the digit count and getDec as the scale. All
		// other fields become text of the field length.
		if (f.getType() == VideoFieldType.NUMERIC) {
			fd = new PackedDecimalFieldDescription(new AS400PackedDecimal(f.getLen(), f.getDec()), f.getFieldName());
		} else {
			fd = new CharacterFieldDescription(new AS400Text(f.getLen(), AS400TextConverter.CCSID), f.getFieldName());
			// Patch para forzar el CCSID
			((CharacterFieldDescription)fd).setCCSID("1144");
		}
		
		aSRecord.addFieldDescription(fd);
		
		numberOfFields++;
		
	}


	public int getNumberOfFields() {
		return numberOfFields;
	}

	
}
