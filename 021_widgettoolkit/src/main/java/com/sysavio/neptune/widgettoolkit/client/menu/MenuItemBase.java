package com.sysavio.neptune.widgettoolkit.client.menu;

/**
 * An entry of a component's menu tree. The portal walks the tree with a {@link Visitor} to build
 * its menus and tabs.
 */
public abstract class MenuItemBase {

  /**
   * Visits each kind of menu item.
   */
  public static interface Visitor {
    public void visit(WidgetMenuItem item);

    public void visit(GroupMenuItem item);

    public void visit(MenuItemProxy item);
  }

  private final String name;

  public MenuItemBase(String name) {
    this.name = name;
  }

  /**
   * The name is both the display name and the anchor token of the item.
   */
  public String getName() {
    return name;
  }

  public abstract void accept(Visitor visitor);
}
