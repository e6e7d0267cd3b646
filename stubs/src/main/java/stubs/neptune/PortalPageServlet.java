// Stand-in for the Neptune portal host's page (the portal cannot run here): the user logs in with HTTP Basic through
// the realm (RealmContainer.login); the page then carries the user's name and roles and the component's settings
// (the IServerInfoProvider that the init-param "infoProvider" names) and loads the compiled portal module
// (stubs/neptune/Portal.gwt.xml, output workflow_neptune). Mapped beside that output, so that the browser sends the
// same login to the portlets' RPC services.
package stubs.neptune;

import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.entity.IRole;
import com.sysavio.neptune.infoprovider.IServerInfoProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String authorization = request.getHeader("Authorization");
        IAuthenticationResponse login = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            try {
                if (colon >= 0) {
                    login = RealmContainer.login(credentials.substring(0, colon), credentials.substring(colon + 1));
                }
            } catch (NamingException ex) {
                throw new ServletException("The realm is not deployed", ex);
            }
        }
        if (login == null || !login.isAuthenticationSuccessful()) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Neptune\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        Map<String, String> settings;
        try {
            settings = ((IServerInfoProvider) Class.forName(getInitParameter("infoProvider")).getDeclaredConstructor().newInstance()).getInfo();
        } catch (ReflectiveOperationException ex) {
            throw new ServletException("Cannot create the info provider", ex);
        } finally {
            RealmContainer.logout();
        }
        List<String> roles = new ArrayList<String>();
        for (IRole role : login.getAuthenticatedUser().getRoles()) {
            roles.add(role.getName());
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><title>Neptune</title><script>");
        out.println("var neptune = {user: " + quote(login.getAuthenticatedUser().getUserName()) + ", roles: " + quote(String.join(",", roles)) + "};");
        out.print("var workflowComponent = {");
        String separator = "";
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            out.print(separator + quote(setting.getKey()) + ": " + quote(setting.getValue()));
            separator = ", ";
        }
        out.println("};");
        out.println("</script><script src=\"workflow_neptune.nocache.js\"></script></head><body></body></html>");
    }

    /** A JavaScript string literal of the value, safe inside a script element. */
    private static String quote(String value) {
        StringBuilder literal = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\' || c == '<' || c < ' ') {
                literal.append(String.format("\\u%04x", (int) c));
            } else {
                literal.append(c);
            }
        }
        return literal.append('"').toString();
    }
}
