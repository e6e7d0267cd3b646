package com.sysavio.neptune.widgettoolkit.client.menu;

import java.util.List;

/**
 * A named group of menu items, shown as a sub-menu.
 */
public class GroupMenuItem extends MenuItemBase {

  private final List<MenuItemBase> items;

  public GroupMenuItem(String name, List<MenuItemBase> items) {
    super(name);
    this.items = items;
  }

  public List<MenuItemBase> getItems() {
    return items;
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
