package com.sysavio.neptune.widgettoolkit.client.menu;

import java.util.List;

/**
 * MenuItemProxy is a subclass of {@link MenuItemBase} that allows a Top Menu container (for example an
 * interface similar to Microsoft Outlook or Operaton) to use one MenuItem but route to several MenuItems.
 * 
 * A typical example would be a set of components that needs a commmon "Cancel", "Save" etc button. Instead of
 * rendering the buttons three times or doing other complicated things this object can be used to allow switching
 * between a set of MenuItems.
 */
public class MenuItemProxy extends MenuItemBase {
  
  private List<MenuItemBase> items;
  
  /**
   * Create a MenuItemProxy
   *
   * @param name The name to be used for the MenuItem in the TopMenu container. Can be empty or non-empty, but not null.
   * @param items A list of MenuItems to route to.
   */
  public MenuItemProxy(String name, List<MenuItemBase> items) {
    super(name);
    // The list is kept by reference, not copied, so later changes by the caller change what
    // getItems returns.
    this.items = items;
  }
  
  
  /**
   * Returns the items to use when the user chooses this MenuItem in a TopMenu container.
   * 
   * @return The List of MenuItemBases given at construction.
   */
  public List<MenuItemBase> getItems() {
    return items;
  }
  
  @Override
  public void accept(Visitor visitor) {
    // Passing this typed as MenuItemProxy lets the visitor choose its most specific visit
    // overload, so it can treat a proxy differently from a plain item.
    visitor.visit(this);
  }
}
