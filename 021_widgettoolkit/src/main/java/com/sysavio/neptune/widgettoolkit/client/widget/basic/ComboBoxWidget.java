package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasChangeHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasName;
import com.google.gwt.user.client.ui.HasText;
import com.gwtext.client.data.FieldDef;
import com.gwtext.client.data.ObjectFieldDef;
import com.gwtext.client.data.Record;
import com.gwtext.client.data.RecordDef;
import com.gwtext.client.data.Store;
import com.gwtext.client.data.StringFieldDef;
import com.gwtext.client.widgets.form.ComboBox;
import com.gwtext.client.widgets.form.Field;
import com.gwtext.client.widgets.form.event.ComboBoxListener;
import com.gwtext.client.widgets.form.event.ComboBoxListenerAdapter;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;

/**
 * wrapper for the ComboBox class from gwt-ext.
 * 
 * @param <ValueType>
 *            the type of the objects that are stored in the combo box
 */
public class ComboBoxWidget<ValueType> extends Composite implements HasFocusHandlers,
	HasBlurHandlers, HasChangeHandlers, HasSelectionHandlers<ValueType>, HasHandlers, HasName, HasText {
    /**
     * Because the {@link com.gwtext.client.widgets.form.ComboBox} widget does not allow for storing
     * an arbitrary object to be associated with a choice in the menu, we need to keep track of any
     * objects that will be used by the program code. Therefore, the actual {@link ComboBox}
     * instance is stored in a {@link SimpleContainer} so that the {@code ComboBoxWidget} can manage
     * the objects.
     */
    private SimpleContainer container;

    /**
     * this is the actual {@link com.gwtext.client.widgets.form.ComboBox} widget.
     */
    private ComboBox comboBox;

    /**
     * Each of the items in the {@link com.gwtext.client.widgets.form.ComboBox} will be stored in a
     * {@link com.gwtext.client.data.Record Record}.
     */
    private RecordDef recordDefinition;

    /**
     * Because of the nature of the {@link com.gwtext.client.data.Record Record} class, when a new
     * {@link com.gwtext.client.data.Record Record} is created, it needs to be associated with a
     * unique identifier. Therefore, a {@link ItemKeyGenerator} will be used to produce these unique
     * keys.
     */
    private ItemKeyGenerator keyGenerator = new ItemKeyGenerator();

    /**
     * These field names are shared by the record definition, the display field and every record
     * get/set, so they must stay in step.
     */
    private final static String ITEM_NAME_FIELD = "itemName";
    private final static String ITEM_VALUE_FIELD = "itemValue";

    /**
     * Create a {@code ComboBoxWidget}.
     */
    public ComboBoxWidget() {
	// initializeWidget() must run first because it creates the container; calling initWidget
	// before it would hand a null widget to the composite.
	initializeWidget();
	initWidget(container);
    }

    /**
     * This method will configure the {@code ComboBoxWidget}.
     */
    private void initializeWidget() {
	// setup the container
	container = new SimpleContainer();

	// create and properly configure the combo box widget
	comboBox = new BasicComboBoxWidget();
	// LOCAL mode filters against the in-memory store that this class fills; no remote query is
	// made.
	comboBox.setMode(ComboBox.LOCAL);
	// ALL makes the trigger show every item instead of filtering by the text already typed.
	comboBox.setTriggerAction(ComboBox.ALL);
	comboBox.setHideLabel(true);
	comboBox.setSelectOnFocus(true);
	comboBox.setTypeAhead(true);
	// The autoSize() calls after each list change only resize the field when grow is enabled.
	comboBox.setGrow(true);

	// setup the record definition
	FieldDef nameFieldDef = new StringFieldDef(ITEM_NAME_FIELD);
	FieldDef valueFieldDef = new ObjectFieldDef(ITEM_VALUE_FIELD);
	// Order matters: createRecord() passes values by position, name first and value second.
	FieldDef[] fieldDefinitions = { nameFieldDef, valueFieldDef };
	recordDefinition = new RecordDef(fieldDefinitions);

	// setup the data store for the combo box
	Store store = new Store(recordDefinition);
	comboBox.setStore(store);
	// The text box shows item names, and getSelectedIndex() finds the selection by matching that
	// text against the names.
	comboBox.setDisplayField(ITEM_NAME_FIELD);

	// hook up the event delegator
	EventDelegator delegator = new EventDelegator();
	// The delegator turns gwt-ext listener callbacks into GWT events fired on this composite.
	comboBox.addListener(delegator);

	// add the actual GWT-Ext combo box widget
	container.add(comboBox);
    }

    // -------------------------------------------- DOM Event Handling

    /**
     * @see com.google.gwt.event.dom.client.HasFocusHandlers#addFocusHandler(com.google.gwt.event.dom.client.FocusHandler)
     */
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
	// gwt-ext does not deliver these DOM events here itself; EventDelegator fires synthetic native
	// events on this widget to reach these handlers.
	return addDomHandler(handler, FocusEvent.getType());
    }

    /**
     * @see com.google.gwt.event.dom.client.HasBlurHandlers#addBlurHandler(com.google.gwt.event.dom.client.BlurHandler)
     */
    public HandlerRegistration addBlurHandler(BlurHandler handler) {
	return addDomHandler(handler, BlurEvent.getType());
    }

    /**
     * @see com.google.gwt.event.dom.client.HasChangeHandlers#addChangeHandler(com.google.gwt.event.dom.client.ChangeHandler)
     */
    public HandlerRegistration addChangeHandler(ChangeHandler handler) {
	return addDomHandler(handler, ChangeEvent.getType());
    }

    // ---------------------------------------------- Logical Event Handling

    /**
     * @see com.google.gwt.event.logical.shared.HasSelectionHandlers#addSelectionHandler(com.google.gwt.event.logical.shared.SelectionHandler)
     */
    public HandlerRegistration addSelectionHandler(SelectionHandler<ValueType> handler) {
	// Selection is a logical event, so it uses addHandler; EventDelegator.onSelect is what fires
	// it.
	return addHandler(handler, SelectionEvent.getType());
    }

    // --------------------------------------------------- Public API

    /**
     * @see com.google.gwt.user.client.ui.HasName#getName()
     */
    @Override
    public String getName() {
	return comboBox.getName();
    }

    /**
     * @see com.google.gwt.user.client.ui.HasName#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
	comboBox.setName(name);
    }

    /**
     * For the purposes of {@link ComboBox}, the "tab index" is really the tab index of the text box
     * portion of the widget.
     * 
     * @return the tab index of the {@link ComboBoxWidget}
     */
    public int getTabIndex() {
	return comboBox.getTabindex();
    }

    /**
     * Set the tab index of the {@link ComboBoxWidget}. For the purposes of {@link ComboBox}, the
     * "tab index" is really the tab index of the text box portion of the widget.
     * 
     * @param tabIndex
     *            the tab index to use
     */
    public void setTabIndex(int tabIndex) {
	comboBox.setTabIndex(tabIndex);
    }

    /**
     * Cause this widget to focus itself, setting the keyboard focus to it.
     */
    public void focus() {
	comboBox.focus(true);
    }

    /**
     * Expands the drop-down list, showing its contents to the user.
     */
    public void expand() {
	comboBox.expand();
    }

    /**
     * Collapse the drop-down list, hiding its contents to the user.
     */
    public void collapse() {
	comboBox.collapse();
    }

    /**
     * Determine if the drop-down list is expanded.
     * 
     * @return true if the drop-down list is visible
     */
    public boolean isExpanded() {
	return comboBox.isExpanded();
    }

    /**
     * Setting a {@link ComboBoxWidget} as disabled will prevent it from receiving mouse/keyboard
     * events, and will give it a "disabled" style.
     * 
     * @param enable
     *            Whether to enable (true) or disable (false) the widget
     */
    public void setEnabled(boolean enable) {
	comboBox.setDisabled(!enable);
    }

    /**
     * @return true if widget is enabled.
     */
    public boolean isEnabled() {
	return !comboBox.isDisabled();
    }

    /**
     * Allows the {@link ComboBoxWidget} to be editable - that is, the user can type in items
     * manually.
     * 
     * @param editable
     *            Whether to allow (true) or disable (false) manual input
     */
    public void setEditable(boolean editable) {
	comboBox.setEditable(editable);
    }

    /**
     * @return true if widget is read only.
     */
    public boolean isReadOnly() {
	return comboBox.isReadOnly();
    }

    /**
     * Sets a flag that determines if the widget is read only.
     * 
     * @param readOnly
     *            Whether the widget is read only
     */
    public void setReadOnly(boolean readOnly) {
	comboBox.setReadOnly(readOnly);
    }

    /**
     * @return Returns The minimum lengh for the dropdown list. If no list set, this will do
     *         nothing.
     */
    public int getMinHeight() {
	return comboBox.getMinHeight();
    }

    /**
     * @param minHeight
     *            The minimum lengh for the dropdown list. If no list set, this will do nothing.
     */
    public void setMinHeight(int minHeight) {
	comboBox.setMinHeight(minHeight);
    }

    /**
     * @param minChars
     *            the minimum number of characters that must be entered before querying
     */
    public void setMinChars(int minChars) {
	comboBox.setMinChars(minChars);
    }

    /**
     * @return the cursor position of the text in this {@link ComboBoxWidget}
     */
    public int[] getCaretPosition() {
	return comboBox.getCaretPosition();
    }

    /**
     * Sets the cursor position of the text in this {@link ComboBox}.
     * 
     * @param caretStart
     *            the starting position of the selected cursor position
     * @param numToSelect
     *            the number of positions to select
     */
    public void setCaretPosition(int caretStart, int numToSelect) {
	comboBox.setCaretPosition(caretStart, numToSelect);
    }

    /**
     * Insert text at the current cursor position within the text of this {@link ComboBoxWidget}.
     * 
     * @param text
     *            the text to insert at the caret position
     */
    public void insertAtCaret(String text) {
	comboBox.insertAtCaret(text);
    }

    /**
     * Select the text inside of this {@link ComboBoxWidget}.
     */
    public void selectText() {
	comboBox.selectText();
    }

    /**
     * Select the text inside this {@link ComboBoxWidget} within the specified range.
     */
    public void selectText(int start, int end) {
	comboBox.selectText(start, end);
    }

    /**
     * 
     * @param maxLength
     *            The maximum length of this field
     */
    public void setMaxLength(int maxLength) {
	comboBox.setMaxLength(maxLength);
    }

    /**
     * 
     * @param maxLengthText
     *            Corresponds to the attribute maxLengthText
     */
    public void setMaxLengthText(String maxLengthText) {
	comboBox.setMaxLengthText(maxLengthText);
    }

    /**
     * 
     * @param minLength
     *            corresponds to the attribute minLength
     */
    public void setMinLength(int minLength) {
	comboBox.setMinLength(minLength);
    }

    /**
     * 
     * @param minLengthText
     *            Corresponds to the attribute minLengthText
     */
    public void setMinLengthText(String minLengthText) {
	comboBox.setMinLengthText(minLengthText);
    }

    /**
     * @return Returns the height for the underlying generic widget.
     */
    public int getHeight() {
	return comboBox.getHeight();
    }

    /**
     * @param height
     *            Sets the underlying panel height
     */
    public void setHeight(int height) {
	comboBox.setHeight(height);
    }

    /**
     * @param height
     *            Sets the height of the panel
     */
    public void setHeight(String height) {
	comboBox.setHeight(height);
    }

    /**
     * @return Returns The width for the underlying generic widget
     */
    public int getWidth() {
	return comboBox.getWidth();
    }

    /**
     * @param width
     *            Sets the width of the panel
     */
    public void setWidth(int width) {
	comboBox.setWidth(width);
    }

    /**
     * @param width
     *            Sets the width of the panel
     */
    @Override
    public void setWidth(String width) {
	comboBox.setWidth(width);
    }

    /**
     * @param width
     *            The width to set
     * @param height
     *            The height to set
     * 
     */
    public void setSize(int width, int height) {
	comboBox.setSize(width, height);
    }

    /**
     * @param width
     *            The width to set
     * @param height
     *            The height to set
     * 
     */
    public void setSize(String width, String height) {
	comboBox.setSize(width, height);
    }

    /**
     * @param cls
     *            The class name(s) to add to the element
     */
    public void addClass(String cls) {
	comboBox.addClass(cls);
    }

    /**
     * @param cls
     *            The class name(s) to removed from the element
     */
    public void removeClass(String cls) {
	comboBox.removeClass(cls);
    }

    /**
     * @param listClass
     *            Sets the CSS class to apply to the floating list
     */
    public void setListClass(String listClass) {
	comboBox.setListClass(listClass);
    }

    // -------------------------------------- List Management

    /**
     * @see com.google.gwt.user.client.ui.ListBox#addItem(java.lang.String)
     */
    public void addItem(String itemName, ValueType item) {
	// Each record needs a key that is unique within the store, so every add draws a fresh one.
	String itemKey = keyGenerator.generate();
	Record record = createRecord(itemKey, itemName, item);

	comboBox.getStore().add(record);
	// Resize the field after every list change so it fits the content.
	comboBox.autoSize();
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#insertItem(java.lang.String, int)
     */
    public void insertItem(String itemName, ValueType item, int index) {
	String itemKey = keyGenerator.generate();
	Record record = createRecord(itemKey, itemName, item);

	// The index is handed to the store as is and is not checked here.
	comboBox.getStore().insert(index, record);
	comboBox.autoSize();
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#setItemText(int, java.lang.String)
     */
    public void setItem(String itemName, ValueType item, int index) {
	// Text and value are written to the same index, which must already exist.
	setItemText(index, itemName);
	setItem(index, item);
    }

    /**
     * This method will remove the first occurrence of the object from the {@link ComboBoxWidget}.
     * 
     * @param item
     *            the object to remove from the {@link ComboBoxWidget}
     */
    public void removeItem(ValueType item) {
	// Matching uses getIndex(), so only the first equal item is removed, and an absent item is
	// ignored.
	int index = getIndex(item);
	if (index > -1) {
	    removeItemAtIndex(index);
	}
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#removeItem(int)
     */
    public void removeItemAtIndex(int index) {
	// The index is not checked here; an out-of-range value depends on what the store returns.
	Record record = comboBox.getStore().getAt(index);
	comboBox.getStore().remove(record);
	comboBox.autoSize();
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#clear()
     */
    public void clear() {
	// Clear the text first so the box does not keep the name of an item that no longer exists.
	comboBox.clearValue();
	comboBox.getStore().removeAll();

	// Restarting the keys is only safe because the store is now empty, so a new "option-1" cannot
	// collide.
	keyGenerator.reset();
	comboBox.autoSize();
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#getItemCount()
     */
    public int getItemCount() {
	return comboBox.getStore().getCount();
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#getItemText(int)
     */
    public String getItemText(int index) {
	Record record = comboBox.getStore().getAt(index);
	return record.getAsString(ITEM_NAME_FIELD);
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#setItemText(int, java.lang.String)
     */
    public void setItemText(int index, String text) {
	Record record = comboBox.getStore().getAt(index);
	// The change is bracketed by beginEdit/endEdit so it is applied as one edit.
	record.beginEdit();
	record.set(ITEM_NAME_FIELD, text);
	record.endEdit();

	comboBox.autoSize();
    }

    /**
     * Return the object that is saved at the position indicated.
     * 
     * @param index
     *            the position of the object in the {@link ComboBoxWidget}
     * @return the object stored at that position within the {@link ComboBoxWidget}
     */
    @SuppressWarnings("unchecked")
    public ValueType getItem(int index) {
	Record record = comboBox.getStore().getAt(index);
	// The cast is unchecked; values only enter through ValueType-typed methods, so it matches what
	// was stored.
	Object item = record.getAsObject(ITEM_VALUE_FIELD);
	return (ValueType) item;
    }

    /**
     * Save the object to a position within the {@link ComboBoxWidget}.
     * 
     * @param index
     *            the position of the object in the {@link ComboBoxWidget}
     * @param value
     *            the object to save in the {@link ComboBoxWidget}
     */
    public void setItem(int index, ValueType value) {
	Record record = comboBox.getStore().getAt(index);
	record.beginEdit();
	record.set(ITEM_VALUE_FIELD, value);
	record.endEdit();
    }

    /**
     * Return the position of the first occurrence of the object in this {@link ComboBoxWidget}.
     * 
     * @param item
     *            the object to look for
     * @return the position of the object, or -1 if it is not present
     */
    public int getIndex(ValueType item) {
	int itemIndex = -1;
	for (int index = 0; index < getItemCount(); index++) {
	    ValueType currentItemValue = getItem(index);
	    // The identity test lets a null item match a null entry; equals() is only called on a
	    // non-null item.
	    if (item == currentItemValue || ((item != null) && item.equals(currentItemValue))) {
		itemIndex = index;
		break;
	    }
	}

	return itemIndex;
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#getSelectedIndex()
     */
    public int getSelectedIndex() {
	int selectedIndex = -1;

	// The selection comes from the displayed text, not from the list. Typed text that matches no
	// name, or null text, gives -1. Duplicate names resolve to the first match.
	String value = comboBox.getValue();
	if (value != null) {
	    for (int index = 0; index < getItemCount(); index++) {
		String text = getItemText(index);
		if (value.equals(text)) {
		    selectedIndex = index;
		    break;
		}
	    }
	}

	return selectedIndex;
    }

    /**
     * @see com.google.gwt.user.client.ui.ListBox#setSelectedIndex(int)
     */
    public void setSelectedIndex(int index) {
	// The item is selected by setting its name as text; if two items share a name,
	// getSelectedIndex() reports the first one.
	comboBox.setValue(getItemText(index));
    }

    /**
     * Return the selected item in this {@link ComboBoxWidget}.
     * 
     * @return the selected item in the {@link ComboBoxWidget}
     */
    public ValueType getSelectedItem() {
	// A null result means either nothing is selected or the selected item's value is null.
	ValueType selectedItem = null;
	int index = getSelectedIndex();
	if (index != -1) {
	    selectedItem = getItem(index);
	}
	return selectedItem;
    }

    /**
     * Set the selected item in this {@link ComboBoxWidget}.
     * 
     * @param item
     *            the item to select in this {@link ComboBoxWidget}
     */
    public void setSelectedItem(ValueType item) {
	int index = getIndex(item);
	if (index > -1) {
	    setSelectedIndex(index);
	} else {
	    // An item that is not in the list clears the text, so no earlier selection remains.
	    comboBox.clearValue();
	}
    }

    /**
     * @return true if an item is selected
     */
    public boolean isItemSelected() {
	return getSelectedIndex() != -1;
    }

    // --- Text behavior management (HasText)

    /**
     * @see com.google.gwt.user.client.ui.HasText#getText()
     */
    public String getText() {
	// With editing on, this may be text that matches no item.
	return comboBox.getValue();
    }

    /**
     * @see com.google.gwt.user.client.ui.HasText#setText(java.lang.String)
     */
    public void setText(String text) {
	comboBox.setValue(text);
    }

    /**
     * Clear the text within this {@link ComboBoxWidget}.
     */
    public void clearText() {
	comboBox.clearValue();
    }

    // -------------------------------------------- Helper Methods

    @SuppressWarnings("unchecked")
    private Record createRecord(String key, String name, ValueType value) {
	// The array order must match fieldDefinitions: name, then value.
	return recordDefinition.createRecord(key, new Object[] { name, value });
    }

    // --- Nested Classes

    /**
     * This is the event delegator for the various events that can be fired by the child
     * {@link ComboBox combo box} widget.
     */
    private class EventDelegator extends ComboBoxListenerAdapter implements ComboBoxListener {
	public void onSelect(ComboBox comboBox, Record record, int index) {
	    // The selection is read back through getSelectedItem(), so the event carries the value of
	    // the first item whose name matches the text.
	    ValueType selectedItem = getSelectedItem();
	    SelectionEvent.fire(ComboBoxWidget.this, selectedItem);
	}

	public void onFocus(Field field) {
	    // A synthetic native event lets handlers added via addFocusHandler see gwt-ext focus
	    // changes.
	    NativeEvent nativeEvent = Document.get().createFocusEvent();
	    DomEvent.fireNativeEvent(nativeEvent, ComboBoxWidget.this);
	}

	public void onBlur(Field field) {
	    NativeEvent nativeEvent = Document.get().createBlurEvent();
	    DomEvent.fireNativeEvent(nativeEvent, ComboBoxWidget.this);
	}

	public void onChange(Field field, Object newVal, Object oldVal) {
	    // newVal and oldVal are not passed on; handlers must read getText() or getSelectedItem()
	    // themselves.
	    NativeEvent nativeEvent = Document.get().createChangeEvent();
	    DomEvent.fireNativeEvent(nativeEvent, ComboBoxWidget.this);
	}
    }

    /**
     * This class is use to generate unique keys used for association with individual
     * {@link com.gwtext.client.data.Record Record} instances within the underlying
     * {@link com.gwtext.client.widgets.form.ComboBox ComboBox}. Note that the
     * {@link com.gwtext.client.data.Record Record} class requires these keys to be unique.
     */
    private final class ItemKeyGenerator {
	// --- Class constants

	private static final String ITEM_KEY_PREFIX = "option-";

	// --- Instance variables

	private long itemCounter;

	/**
	 * Create a {@link ItemKeyGenerator}.
	 */
	public ItemKeyGenerator() {
	    reset();
	}

	/**
	 * Generate a "unique" key for an item in the {@link ComboBoxWidget}. Note that uniqueness is
	 * only guaranteed for 2^63 - 1 keys, if more are requested, expect duplication.
	 * 
	 * @return a unique key value for the item
	 */
	String generate() {
	    // Increment before use, so the first key is "option-1", and after reset() keys start again
	    // at "option-1".
	    itemCounter += 1L;
	    return ITEM_KEY_PREFIX + itemCounter;
	}

	/**
	 * Reset this generator to its original state.
	 */
	void reset() {
	    // Only called from the constructor and from clear(), at times when the store is empty.
	    itemCounter = 0L;
	}
    }
}
