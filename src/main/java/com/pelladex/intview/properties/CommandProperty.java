package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnvironmentPropertyType;

/**
 * Area dei tasti funzionali: penultima riga
 */
public class CommandProperty extends EnvironmentProperty {

	public CommandProperty() {
		super(EnvironmentPropertyType.COMMAND, -2, 1, 1, 0);
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.properties.command");
	}
}
