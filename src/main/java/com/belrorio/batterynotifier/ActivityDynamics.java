package com.belrorio.batterynotifier;

/**
 * Lets a screen apply its colour style to itself and its action bars, and free its resources.
 */
public interface ActivityDynamics {
	void setCustomStyle(String styleName);

	void setActionBarCustomStyle(String styleName);

	void setBottomActionBarCustomStyle(String styleName);

	void releaseResources();
}
