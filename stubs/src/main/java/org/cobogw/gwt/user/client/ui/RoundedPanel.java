// Stand-in for org.cobogw.gwt.user.client.ui.RoundedPanel (cobogw GWT widget library, not on any registry): a
// SimplePanel whose chosen corners are drawn rounded with stacked 1-pixel div lines (no images, no CSS3), as cobogw
// does. The lines carry the corner style name ("cbg-RP" unless setCornerStyleName is called), whose background
// colour should be the panel's (the body between the top and the bottom lines, which holds the child widget,
// carries it too).
package org.cobogw.gwt.user.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

public class RoundedPanel extends SimplePanel {

    public static final int TOPLEFT = 1;
    public static final int TOPRIGHT = 2;
    public static final int BOTTOMLEFT = 4;
    public static final int BOTTOMRIGHT = 8;
    public static final int TOP = TOPLEFT | TOPRIGHT;
    public static final int BOTTOM = BOTTOMLEFT | BOTTOMRIGHT;
    public static final int LEFT = TOPLEFT | BOTTOMLEFT;
    public static final int RIGHT = TOPRIGHT | BOTTOMRIGHT;
    public static final int ALL = TOP | BOTTOM;

    public static final String RPSTYLE = "cbg-RP";

    private static final int DEFAULT_RADIUS = 2;
    private static final int MAX_RADIUS = 9;

    private final Element body;
    private final Element[] lines;

    public RoundedPanel() {
        this(ALL, DEFAULT_RADIUS);
    }

    public RoundedPanel(int corners) {
        this(corners, DEFAULT_RADIUS);
    }

    /**
     * @param corners which corners are rounded (a mask of TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT; ALL, TOP, ...)
     * @param radius  the corner height in pixels, 1 to 9
     */
    public RoundedPanel(int corners, int radius) {
        super(Document.get().createDivElement());
        int r = Math.max(1, Math.min(MAX_RADIUS, radius));
        Element root = getElement();
        body = Document.get().createDivElement();

        int[] margins = margins(r);
        lines = new Element[2 * r];
        int n = 0;
        if ((corners & TOP) != 0) {
            for (int i = 0; i < r; i++) {
                lines[n++] = line(root, margins[i], (corners & TOPLEFT) != 0, (corners & TOPRIGHT) != 0);
            }
        }
        root.appendChild(body);
        if ((corners & BOTTOM) != 0) {
            for (int i = r - 1; i >= 0; i--) {
                lines[n++] = line(root, margins[i], (corners & BOTTOMLEFT) != 0, (corners & BOTTOMRIGHT) != 0);
            }
        }
        setCornerStyleName(RPSTYLE);
    }

    public RoundedPanel(Widget w) {
        this();
        setWidget(w);
    }

    public RoundedPanel(Widget w, int corners) {
        this(corners);
        setWidget(w);
    }

    public RoundedPanel(Widget w, int corners, int radius) {
        this(corners, radius);
        setWidget(w);
    }

    /** The indent of each line from the top, for a quarter circle of radius r. */
    private static int[] margins(int r) {
        int[] m = new int[r];
        for (int i = 0; i < r; i++) {
            double y = r - i - 0.5;
            m[i] = (int) Math.round(r - Math.sqrt(Math.max(0, r * r - y * y)));
        }
        return m;
    }

    private static Element line(Element root, int margin, boolean left, boolean right) {
        Element d = Document.get().createDivElement();
        d.getStyle().setProperty("height", "1px");
        d.getStyle().setProperty("overflow", "hidden");
        d.getStyle().setProperty("fontSize", "0");
        d.getStyle().setProperty("margin", "0 " + (right ? margin : 0) + "px 0 " + (left ? margin : 0) + "px");
        root.appendChild(d);
        return d;
    }

    /** The style name of the corner lines (it should give their background colour). */
    public void setCornerStyleName(String style) {
        for (Element line : lines) {
            if (line != null) {
                line.setClassName(style);
            }
        }
        body.setClassName(style);
    }

    /** The child widget goes into the body, between the corner lines. */
    @Override
    protected com.google.gwt.user.client.Element getContainerElement() {
        return body.cast();
    }
}
