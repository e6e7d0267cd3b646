// Stand-in for the tree tag of the webtree tree-view tag library (not on any registry): writes the tree kept in a
// session attribute ("data", a TreeData) with the view state kept in another ("view", a TreeView; made on first
// use, which is what RepositoryBrowsingDispatchAction expects to find), through a TreeRenderer class (default
// org.webtree.renderer.HtmlRenderer; the repository browser uses SANTreeRenderer). The request's tree link
// (expand / collapse / select) is handed to the renderer as a TreeMessage. Declared in a JSP tag descriptor as
// tag "tree" with the attributes below.
package org.webtree;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class TreeTag extends SimpleTagSupport {

    private String data = "data";
    private String view = "view";
    private String renderer = "org.webtree.renderer.HtmlRenderer";
    private String selfHref;
    private String imagePath;
    private String theme;

    @Override
    public void doTag() throws JspException, IOException {
        PageContext pc = (PageContext) getJspContext();
        HttpSession session = pc.getSession();
        if (session == null) {
            throw new JspException("the tree tag needs a session");
        }
        TreeView treeView = (TreeView) session.getAttribute(view);
        if (treeView == null) {
            treeView = new TreeView();
            session.setAttribute(view, treeView);
        }
        if (selfHref != null) {
            treeView.setSelfHref(selfHref);
        }
        if (imagePath != null) {
            treeView.setImagePath(imagePath);
        }
        if (theme != null) {
            treeView.setTheme(theme);
        }
        TreeData treeData = (TreeData) session.getAttribute(data);
        if (treeData == null || treeData.getRoot() == null) {
            return;
        }
        TreeRenderer r;
        try {
            r = (TreeRenderer) Class.forName(renderer, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new JspException("cannot make tree renderer " + renderer, e);
        }
        String html = r.render(treeData, treeView, TreeMessage.fromRequest(pc.getRequest()));
        if (html != null) {
            pc.getOut().write(html);
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    public void setSelfHref(String selfHref) {
        this.selfHref = selfHref;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
