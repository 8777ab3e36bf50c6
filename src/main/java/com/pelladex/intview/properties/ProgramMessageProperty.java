package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnvironmentPropertyType;

/**
 * Area dei messaggi del programma: ultima riga
 */
public class ProgramMessageProperty extends EnvironmentProperty {

	public ProgramMessageProperty() {
		// Placement is fixed: every instance describes the same last-row area, and no caller can
		// supply a position.
		super(EnvironmentPropertyType.MESSAGE, -1, 1, 1, 0);
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.properties.pgmmsg");
	}
}
