package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnvironmentPropertyType;

/**
 * Area del nome dell'applicazione: prima riga, a sinistra
 */
public class ApplicationNameProperty extends EnvironmentProperty {

	public ApplicationNameProperty() {
		super(EnvironmentPropertyType.APPNAME, 1, 1, 1, 20);
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.properties.appname");
	}
}
