package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnvironmentPropertyType;

/**
 * Area del titolo del programma: prima riga, al centro
 */
public class ProgramTitleProperty extends EnvironmentProperty {

	public ProgramTitleProperty() {
		// Placement is fixed: every instance describes the same centered area on the first row.
		super(EnvironmentPropertyType.PGMTITLE, 1, 1, 21, 40);
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.properties.pgmtitle");
	}
}
