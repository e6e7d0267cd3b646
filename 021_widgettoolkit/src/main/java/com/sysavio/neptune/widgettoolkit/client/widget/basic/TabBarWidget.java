package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.TabBar;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link TabBarWidget} class wraps the GWT TabBar{@link com.google.gwt.user.client.ui.TabBar}
 * for the neptune environment.
 * </p>
 */
public class TabBarWidget extends TabBar implements INeptuneWidget {
    public TabBarWidget() {
	// Setup runs after the tab bar itself is constructed.
	initializeWidget();
    }

    private void initializeWidget() {}
}
