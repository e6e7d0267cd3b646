// Stand-in for the Neptune portal host's registration of the portlets' GWT RPC services (the NeptuneRemoteService
// objects, e.g. com.sysavio.workflow.neptune.server.WOStatusImpl): the portal cannot run here. One servlet a
// service: the init-param "implementation" names the class, which the servlet creates once; a request is decoded
// against that class and answered by invoking it. The portal's login is stood in for by the request's HTTP Basic
// credentials: the user is logged in through the realm (RealmContainer.login) for the call, so that the services'
// permission checks see the caller.
package stubs.neptune;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NeptuneRemoteServiceServlet extends RemoteServiceServlet {

    private static final long serialVersionUID = 1L;

    private transient Object implementation;

    @Override
    public void init() throws ServletException {
        super.init();
        String className = getInitParameter("implementation");
        try {
            implementation = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new ServletException("Cannot create the service " + className, ex);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            try {
                if (colon < 0 || !RealmContainer.login(credentials.substring(0, colon), credentials.substring(colon + 1)).isAuthenticationSuccessful()) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            } catch (NamingException ex) {
                throw new ServletException("The realm is not deployed", ex);
            }
        }
        try {
            super.service(request, response);
        } finally {
            RealmContainer.logout();
        }
    }

    @Override
    public String processCall(String payload) throws SerializationException {
        try {
            RPCRequest rpcRequest = RPC.decodeRequest(payload, implementation.getClass(), this);
            onAfterRequestDeserialized(rpcRequest);
            return RPC.invokeAndEncodeResponse(implementation, rpcRequest.getMethod(), rpcRequest.getParameters(),
                rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
        } catch (IncompatibleRemoteServiceException ex) {
            log("An incompatible remote service request was received.", ex);
            return RPC.encodeResponseForFailure(null, ex);
        }
    }
}
