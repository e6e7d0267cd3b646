// Stand-in for com.gwtext.client.widgets.form.ComboBox (gwt-ext, not on Maven Central; plain GWT here): a text
// field with a trigger button that opens the list of its Store's records (shown by their display field). Picking
// an item puts its text in the field and tells the ComboBoxListeners (onSelect, then onChange). Typing opens the
// list filtered to the items that start with the typed text (after minChars characters; with typeAhead the first
// match completes the text), unless the trigger action is ALL, which always lists every item; Enter picks the
// first listed item, Escape closes the list. Mode LOCAL filters the store in the page; REMOTE is taken as LOCAL
// (no server queries here).
package com.gwtext.client.widgets.form;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.gwtext.client.data.Record;
import com.gwtext.client.data.Store;
import com.gwtext.client.widgets.form.event.ComboBoxListener;
import com.gwtext.client.widgets.form.event.FieldListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike gwt-ext, where the list is an Ext JS view stepped through with the arrow keys, Down here
 * only opens the list and Enter always picks the first listed item; filtering also runs on every
 * key release, without the query and type-ahead delays of Ext JS.
 */
public class ComboBox extends TextField {

    public static final String LOCAL = "local";
    public static final String REMOTE = "remote";
    public static final String ALL = "all";
    public static final String QUERY = "query";

    private final Button trigger = new Button("\u25be");
    private final PopupPanel popup = new PopupPanel(true);
    private final FlowPanel list = new FlowPanel();
    private final List<ComboBoxListener> comboListeners = new ArrayList<ComboBoxListener>();
    private final List<Record> shown = new ArrayList<Record>();
    private Store store;
    private String displayField = "text";
    private String mode = REMOTE;
    private String triggerAction = QUERY;
    private boolean typeAhead;
    private boolean editable = true;
    private int minChars = 4;
    private int minHeight = 90;
    private String listClass;
    private final Store.ChangeListener storeListener = new Store.ChangeListener() {
        public void storeChanged(Store s) {
            if (isExpanded()) {
                fillList(currentFilter());
            }
        }
    };

    public ComboBox() {
        super();
        init();
    }

    public ComboBox(String fieldLabel) {
        super(fieldLabel);
        init();
    }

    public ComboBox(JavaScriptObject jsObj) {
        super(jsObj);
        init();
    }

    public ComboBox(String fieldLabel, String name) {
        super(fieldLabel, name);
        init();
    }

    public ComboBox(String fieldLabel, String name, int width) {
        super(fieldLabel, name, width);
        init();
    }

    private void init() {
        trigger.setStyleName("x-form-trigger");
        wrap.add(trigger);
        list.setStyleName("x-combo-list");
        popup.setWidget(list);
        popup.addAutoHidePartner(trigger.getElement());
        popup.addCloseHandler(new CloseHandler<PopupPanel>() {
            public void onClose(CloseEvent<PopupPanel> event) {
                for (ComboBoxListener l : new ArrayList<ComboBoxListener>(comboListeners)) {
                    l.onCollapse(ComboBox.this);
                }
            }
        });
        trigger.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                if (isDisabled() || isReadOnly()) {
                    return;
                }
                if (isExpanded()) {
                    collapse();
                } else {
                    expandWith(ALL.equals(triggerAction) ? null : currentFilter());
                    focus();
                }
            }
        });
        input.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                if (!editable && !isDisabled() && !isReadOnly()) {
                    expandWith(null);
                }
            }
        });
        input.addKeyUpHandler(new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent event) {
                int key = event.getNativeKeyCode();
                if (key == KeyCodes.KEY_ESCAPE) {
                    collapse();
                } else if (key == KeyCodes.KEY_ENTER) {
                    if (isExpanded() && !shown.isEmpty()) {
                        select(shown.get(0));
                    }
                } else if (key == KeyCodes.KEY_DOWN) {
                    expandWith(null);
                } else if (editable && !event.isAnyModifierKeyDown()) {
                    String typed = getValue();
                    if (typed.length() >= minChars || (LOCAL.equals(mode) && typed.length() > 0 && minChars <= 0)) {
                        expandWith(typed);
                        if (typeAhead && !shown.isEmpty() && key != KeyCodes.KEY_BACKSPACE
                                && key != KeyCodes.KEY_DELETE) {
                            String full = text(shown.get(0));
                            if (full != null && full.length() > typed.length()) {
                                setValue(full);
                                input.setSelectionRange(typed.length(), full.length() - typed.length());
                            }
                        }
                    } else if (typed.length() == 0) {
                        collapse();
                    }
                }
            }
        });
    }

    @Override
    public void addListener(FieldListener listener) {
        super.addListener(listener);
        if (listener instanceof ComboBoxListener) {
            comboListeners.add((ComboBoxListener) listener);
        }
    }

    public void addListener(ComboBoxListener listener) {
        addListener((FieldListener) listener);
    }

    public void setStore(Store store) {
        if (this.store != null) {
            this.store.removeChangeListener(storeListener);
        }
        this.store = store;
        if (store != null) {
            store.addChangeListener(storeListener);
        }
    }

    public Store getStore() {
        return store;
    }

    public void setDisplayField(String displayField) {
        this.displayField = displayField;
    }

    public String getDisplayField() {
        return displayField;
    }

    public void setMode(String mode) {
        this.mode = mode;
        // An explicit setMinChars(4) made before setMode(LOCAL) is also reset to 0 here, whereas
        // Ext JS drops to 0 only when minChars was never configured.
        if (LOCAL.equals(mode) && minChars == 4) {
            minChars = 0;
        }
    }

    public void setTriggerAction(String triggerAction) {
        this.triggerAction = triggerAction;
    }

    public void setTypeAhead(boolean typeAhead) {
        this.typeAhead = typeAhead;
    }

    /** Whether the user may type in the field; when not, a click opens the list. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        input.setReadOnly(!editable || super.isReadOnly());
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public int getMinHeight() {
        return minHeight;
    }

    /** The smallest height of the open list, in pixels. */
    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    /** CSS class added to the open list. */
    public void setListClass(String listClass) {
        if (this.listClass != null) {
            list.removeStyleName(this.listClass);
        }
        this.listClass = listClass;
        if (listClass != null) {
            list.addStyleName(listClass);
        }
    }

    /** Opens the list with every item. */
    public void expand() {
        expandWith(null);
    }

    public void collapse() {
        if (popup.isShowing()) {
            popup.hide();
        }
    }

    public boolean isExpanded() {
        return popup.isShowing();
    }

    private String currentFilter() {
        String v = getValue();
        return v.length() == 0 ? null : v;
    }

    private void expandWith(String filter) {
        fillList(filter);
        if (!popup.isShowing()) {
            popup.setPopupPosition(input.getAbsoluteLeft(), input.getAbsoluteTop() + input.getOffsetHeight());
            popup.show();
            for (ComboBoxListener l : new ArrayList<ComboBoxListener>(comboListeners)) {
                l.onExpand(this);
            }
        }
    }

    private void fillList(String filter) {
        list.clear();
        shown.clear();
        list.getElement().getStyle().setProperty("minHeight", minHeight + "px");
        list.getElement().getStyle().setProperty("minWidth", Math.max(getOffsetWidth(), 60) + "px");
        if (store == null) {
            return;
        }
        String prefix = filter == null ? null : filter.toLowerCase();
        String current = getValue();
        for (int i = 0; i < store.getCount(); i++) {
            final Record r = store.getAt(i);
            String t = text(r);
            if (prefix != null && (t == null || !t.toLowerCase().startsWith(prefix))) {
                continue;
            }
            shown.add(r);
            Label item = new Label(t == null ? "" : t);
            item.setStyleName("x-combo-list-item");
            if (t != null && t.equals(current)) {
                item.addStyleName("x-combo-selected");
            }
            item.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    select(r);
                }
            });
            list.add(item);
        }
    }

    private String text(Record r) {
        return r.getAsString(displayField);
    }

    /**
     * This stub has no value field as gwt-ext does: the picked record's display text itself
     * becomes the field's value.
     */
    private void select(Record r) {
        String old = getValue();
        String now = text(r);
        setValue(now);
        collapse();
        int index = store.indexOf(r);
        for (ComboBoxListener l : new ArrayList<ComboBoxListener>(comboListeners)) {
            l.onSelect(this, r, index);
        }
        if (now == null ? old != null : !now.equals(old)) {
            fireChange(now, old);
        }
    }

    @Override
    protected int preferredChars() {
        int n = getValue().length();
        if (store != null) {
            for (int i = 0; i < store.getCount(); i++) {
                String t = text(store.getAt(i));
                if (t != null && t.length() > n) {
                    n = t.length();
                }
            }
        }
        return n + 2;
    }

    @Override
    protected void onDisabledChanged(boolean disabled) {
        super.onDisabledChanged(disabled);
        trigger.setEnabled(!disabled);
        if (disabled) {
            collapse();
        }
    }
}
