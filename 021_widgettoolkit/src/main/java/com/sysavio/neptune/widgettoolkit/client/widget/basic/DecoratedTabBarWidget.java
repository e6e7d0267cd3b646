package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.DecoratedTabBar;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * A {@link DecoratedTabBarWidget} is a widget that wraps a {@link DecoratedTabBar tab bar} to a
 * single class.
 * </p>
 */
public class DecoratedTabBarWidget extends DecoratedTabBar implements INeptuneWidget {
    public DecoratedTabBarWidget() {
	// Setup runs after the tab bar itself is constructed.
	initializeWidget();
    }

    private void initializeWidget() {}
}
