// Stand-in for com.gwtext.client.widgets.portal.Portlet (gwt-ext, not on Maven Central; plain GWT here): a framed
// box of a portal page: a header with the title and the tools (clicking the title folds the body away and back),
// and a body that holds the added widgets or HTML.
package com.gwtext.client.widgets.portal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.widgets.BoxComponent;
import com.gwtext.client.widgets.Tool;

/**
 * Tool buttons come first in the header, each labelled with the symbol chosen by its id (the id
 * itself when none matches), titled by its tip and running its handler, if any, on click; the
 * title label follows them. Collapsing only hides the body. setHtml clears the body, so it drops
 * any widgets added before it.
 */
public class Portlet extends BoxComponent {

    private final FlowPanel frame;
    private final FlowPanel header = new FlowPanel();
    private final Label titleLabel = new Label();
    private final FlowPanel body = new FlowPanel();
    private boolean collapsed;

    public Portlet() {
        this(null, null, null);
    }

    public Portlet(String title, String html) {
        this(title, html, null);
    }

    public Portlet(String title, String html, Tool[] tools) {
        super(new FlowPanel());
        frame = (FlowPanel) getWidget();
        frame.setStyleName("x-portlet");
        header.setStyleName("x-panel-header");
        body.setStyleName("x-panel-body");
        if (tools != null) {
            for (final Tool tool : tools) {
                Button b = new Button(tool.getId());
                b.setHTML(com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape(symbol(tool)));
                b.setStyleName("x-tool");
                b.addStyleName("x-tool-" + tool.getId());
                if (tool.getQtip() != null) {
                    b.setTitle(tool.getQtip());
                }
                b.addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        if (tool.getHandler() != null) {
                            tool.getHandler().execute();
                        }
                    }
                });
                header.add(b);
            }
        }
        header.add(titleLabel);
        titleLabel.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                setCollapsed(!collapsed);
            }
        });
        frame.add(header);
        frame.add(body);
        if (title != null) {
            setTitle(title);
        }
        if (html != null) {
            setHtml(html);
        }
    }

    private static String symbol(Tool tool) {
        String id = tool.getId();
        return Tool.CLOSE.equals(id) ? "\u00d7" : Tool.REFRESH.equals(id) ? "\u21bb" : Tool.GEAR.equals(id) ? "\u2699"
                : Tool.HELP.equals(id) ? "?" : Tool.MINIMIZE.equals(id) ? "_" : Tool.MAXIMIZE.equals(id) ? "\u25a1"
                : Tool.TOGGLE.equals(id) ? "\u25b4" : id;
    }

    /** Sets the header text. */
    @Override
    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    /** Replaces the body with this HTML. */
    public void setHtml(String html) {
        body.clear();
        body.add(new HTML(html));
    }

    /** Adds a widget at the end of the body. */
    public void add(Widget widget) {
        body.add(widget);
    }

    public boolean remove(Widget widget) {
        return body.remove(widget);
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        body.setVisible(!collapsed);
    }

    public boolean isCollapsed() {
        return collapsed;
    }
}
