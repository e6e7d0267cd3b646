// Stand-in for the JBoss EJB3 container of the Neptune portal host, which deploys the security realm's beans
// (com.sysavio.neptune.*.ejb) and binds them at cms/<bean>/local: the host cannot run here. start() creates each
// bean, injects @PersistenceContext (persistence unit NeptuneRealm), @EJB (by business interface) and @Resource
// SessionContext, binds a proxy of each at cms/<bean>/local in the JNDI provider in force, then runs the lifecycle
// of the @Service beans (create(), start()). Each call through a proxy runs in a transaction of its own unless one
// is already open on the thread (REQUIRES_NEW always opens one), checks @RolesAllowed against the caller's roles,
// commits, or rolls back on a runtime exception, which reaches the caller as an EJBException.
// The caller is set by login(user, password) through the realm's AuthenticationService, as the host's login
// module does: the principal goes to SecurityAssociation, the roles (module_permission) to the caller's thread.
// Settings: system properties hibernate.* override the properties of the persistence unit (e.g.
// hibernate.connection.url). In a web application it starts and stops as a ServletContextListener.
// The host also hands the configuration bean to the workflow's plug-ins: start() registers it in the workflow's
// ServiceRegistry as the service "Configuration Admin", which the auth plug-in's activator looks up.
package stubs.neptune;

import com.sun.security.auth.UserPrincipal;
import com.sysavio.neptune.authentication.ejb.AuthenticationService;
import com.sysavio.neptune.authentication.ejb.LdapAuthenticationService;
import com.sysavio.neptune.authentication.ejb.LocalAuthenticationService;
import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.entity.IRole;
import com.sysavio.neptune.authentication.service.IAuthenticationService;
import com.sysavio.neptune.authorization.ejb.AuthorizationService;
import com.sysavio.neptune.authorization.ejb.EJBRoleGenerator;
import com.sysavio.neptune.authorization.ejb.JBossModuleSynchronizer;
import com.sysavio.neptune.authorization.ejb.ModuleManager;
import com.sysavio.neptune.authorization.ejb.ModuleSynchronizer;
import com.sysavio.neptune.configuration.ejb.ConfigurationService;
import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.realm.ldap.ejb.UserLdapContext;
import com.sysavio.neptune.rolemgmt.ejb.LDAPRoleManager;
import com.sysavio.neptune.rolemgmt.ejb.LocalRoleManager;
import com.sysavio.neptune.usermgmt.ejb.UserManager;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceLifecycle;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.jboss.security.SecurityAssociation;

public class RealmContainer implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(RealmContainer.class);

    /** The beans of the realm's EJB module, the @Service beans in the order the host starts them. */
    private static final Class<?>[] BEANS = {ConfigurationService.class, UserLdapContext.class, EJBRoleGenerator.class,
        ModuleSynchronizer.class, ModuleManager.class, AuthorizationService.class, UserManager.class,
        LocalAuthenticationService.class, LdapAuthenticationService.class, AuthenticationService.class,
        LocalRoleManager.class, LDAPRoleManager.class, JBossModuleSynchronizer.class};

    private static final String UNIT_PROPERTY_PREFIX = "hibernate.";

    /** The name under which the workflow's plug-ins look up the configuration service. */
    private static final String CONFIGURATION_ADMIN = "Configuration Admin";

    /** The roles of the caller of this thread, set by login. */
    private static final InheritableThreadLocal<Set<String>> CALLER_ROLES = new InheritableThreadLocal<Set<String>>();

    /** The entity managers of the transactions open on this thread, the innermost first. */
    private static final ThreadLocal<Deque<EntityManager>> TRANSACTIONS = new ThreadLocal<Deque<EntityManager>>() {
        protected Deque<EntityManager> initialValue() {
            return new ArrayDeque<EntityManager>();
        }
    };

    private EntityManagerFactory entityManagerFactory;

    /** Bean instance to its proxy, in deployment order. */
    private final Map<Object, Object> proxies = new LinkedHashMap<Object, Object>();

    private final List<String> boundNames = new ArrayList<String>();

    public void contextInitialized(ServletContextEvent event) {
        start();
    }

    public void contextDestroyed(ServletContextEvent event) {
        stop();
    }

    /** Deploys the beans: creates, injects, binds, then runs the @Service lifecycle. */
    public synchronized void start() {
        Map<String, String> overrides = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(UNIT_PROPERTY_PREFIX)) {
                overrides.put(name, System.getProperty(name));
            }
        }
        entityManagerFactory = Persistence.createEntityManagerFactory("NeptuneRealm", overrides);
        try {
            for (Class<?> beanClass : BEANS) {
                Object bean = beanClass.getDeclaredConstructor().newInstance();
                proxies.put(bean, Proxy.newProxyInstance(beanClass.getClassLoader(), businessInterfaces(beanClass),
                    new BeanInvocationHandler(bean)));
            }
            for (Object bean : proxies.keySet()) {
                inject(bean);
            }
            InitialContext naming = new InitialContext();
            try {
                for (Map.Entry<Object, Object> entry : proxies.entrySet()) {
                    String name = "cms/" + entry.getKey().getClass().getSimpleName() + "/local";
                    bind(naming, name, entry.getValue());
                    boundNames.add(name);
                }
            } finally {
                naming.close();
            }
            for (Object bean : proxies.keySet()) {
                if (bean.getClass().isAnnotationPresent(org.jboss.ejb3.annotation.Service.class)) {
                    lifecycle(bean, "create");
                    lifecycle(bean, "start");
                }
            }
            ServiceRegistry.getDefault().register(CONFIGURATION_ADMIN, configurationAdmin());
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to deploy the realm beans", ex);
        }
        logger.info("Realm beans bound: " + boundNames);
    }

    /** Unbinds the beans and closes the persistence unit. */
    public synchronized void stop() {
        ServiceRegistry.getDefault().unregister(CONFIGURATION_ADMIN);
        try {
            InitialContext naming = new InitialContext();
            try {
                for (String name : boundNames) {
                    naming.unbind(name);
                }
            } finally {
                naming.close();
            }
        } catch (NamingException ex) {
            logger.warn("Failure unbinding the realm beans.", ex);
        }
        boundNames.clear();
        proxies.clear();
        if (entityManagerFactory != null) {
            entityManagerFactory.close();
            entityManagerFactory = null;
        }
    }

    /**
     * Authenticates the user through the realm (cms/AuthenticationService/local) and, on success, makes the user the
     * caller of this thread with the roles the realm gave.
     *
     * @return the realm's response.
     */
    public static IAuthenticationResponse login(String userName, String password) throws NamingException {
        InitialContext naming = new InitialContext();
        IAuthenticationService authenticationService;
        try {
            authenticationService = (IAuthenticationService) naming.lookup("cms/AuthenticationService/local");
        } finally {
            naming.close();
        }
        IAuthenticationResponse response = authenticationService.authenticateUser(userName, password);
        if (response.isAuthenticationSuccessful()) {
            Set<String> roles = new HashSet<String>();
            for (IRole role : response.getAuthenticatedUser().getRoles()) {
                roles.add(role.getName());
            }
            CALLER_ROLES.set(Collections.unmodifiableSet(roles));
            SecurityAssociation.setPrincipal(new UserPrincipal(response.getAuthenticatedUser().getUserName()));
        }
        return response;
    }

    /** Ends the caller of this thread. */
    public static void logout() {
        CALLER_ROLES.remove();
        SecurityAssociation.clear();
    }

    private static boolean isCallerInRole(String role) {
        Set<String> roles = CALLER_ROLES.get();
        return roles != null && roles.contains(role);
    }

    private static Class<?>[] businessInterfaces(Class<?> beanClass) {
        Local local = beanClass.getAnnotation(Local.class);
        if (local != null && local.value().length > 0) {
            return local.value();
        }
        Set<Class<?>> interfaces = new HashSet<Class<?>>();
        for (Class<?> type = beanClass; type != null; type = type.getSuperclass()) {
            interfaces.addAll(Arrays.asList(type.getInterfaces()));
        }
        return interfaces.toArray(new Class<?>[interfaces.size()]);
    }

    private void inject(Object bean) throws IllegalAccessException {
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = null;
                if (field.isAnnotationPresent(PersistenceContext.class)) {
                    value = currentEntityManager();
                } else if (field.isAnnotationPresent(EJB.class)) {
                    value = proxyFor(field.getType());
                } else if (field.isAnnotationPresent(Resource.class) && field.getType() == SessionContext.class) {
                    value = sessionContext();
                }
                if (value != null) {
                    field.setAccessible(true);
                    field.set(bean, value);
                }
            }
        }
    }

    /** The proxy of the bean with the business interface, one declaring it exactly before one extending it. */
    private Object proxyFor(Class<?> businessInterface) {
        Object assignable = null;
        for (Object bean : proxies.keySet()) {
            List<Class<?>> interfaces = Arrays.asList(businessInterfaces(bean.getClass()));
            if (interfaces.contains(businessInterface)) {
                return proxies.get(bean);
            }
            if (assignable == null && businessInterface.isInstance(proxies.get(bean))) {
                assignable = proxies.get(bean);
            }
        }
        if (assignable == null) {
            throw new IllegalStateException("No realm bean implements " + businessInterface.getName());
        }
        return assignable;
    }

    private void lifecycle(Object bean, String methodName) throws Exception {
        Method method;
        try {
            method = bean.getClass().getMethod(methodName);
        } catch (NoSuchMethodException ex) {
            return;
        }
        try {
            method.invoke(bean);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(bean.getClass().getSimpleName() + "." + methodName + " failed", ex.getCause());
        }
    }

    /**
     * The configuration bean as a workflow Service named "Configuration Admin"; its lifecycle stays with this
     * container.
     */
    private Service configurationAdmin() {
        final Object bean = proxyFor(IConfigurationService.class);
        return (Service) Proxy.newProxyInstance(RealmContainer.class.getClassLoader(),
            new Class<?>[] {IConfigurationService.class, Service.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Service.class) {
                        return CONFIGURATION_ADMIN;
                    }
                    if (method.getDeclaringClass() == ServiceLifecycle.class) {
                        return null;
                    }
                    try {
                        return method.invoke(bean, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                }
            });
    }

    /** An entity manager that works on the transaction of the current call. */
    private static EntityManager currentEntityManager() {
        return (EntityManager) Proxy.newProxyInstance(RealmContainer.class.getClassLoader(),
            new Class<?>[] {EntityManager.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    EntityManager entityManager = TRANSACTIONS.get().peek();
                    if (entityManager == null) {
                        throw new IllegalStateException("No transaction is open on this thread");
                    }
                    try {
                        return method.invoke(entityManager, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                }
            });
    }

    /** The session context of the beans: the caller of the thread. */
    private static SessionContext sessionContext() {
        return (SessionContext) Proxy.newProxyInstance(RealmContainer.class.getClassLoader(),
            new Class<?>[] {SessionContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("isCallerInRole")) {
                        return isCallerInRole((String) args[0]);
                    }
                    if (method.getName().equals("getCallerPrincipal")) {
                        return SecurityAssociation.getCallerPrincipal();
                    }
                    throw new UnsupportedOperationException("SessionContext." + method.getName());
                }
            });
    }

    /** Runs a business method of the bean in its transaction, after the role check. */
    private Object invoke(Object bean, Method method, Object[] args) throws Throwable {
        Method target = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
        if (target.getDeclaringClass() == Object.class) {
            return target.invoke(bean, args);
        }
        checkRoles(target);
        TransactionAttribute attribute = target.getAnnotation(TransactionAttribute.class);
        Deque<EntityManager> transactions = TRANSACTIONS.get();
        EntityManager entityManager = null;
        if (transactions.isEmpty() || (attribute != null && attribute.value() == TransactionAttributeType.REQUIRES_NEW)) {
            entityManager = entityManagerFactory.createEntityManager();
            entityManager.getTransaction().begin();
            transactions.push(entityManager);
        }
        try {
            Object result = target.invoke(bean, args);
            if (entityManager != null) {
                entityManager.getTransaction().commit();
            }
            return result;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (entityManager != null) {
                if (cause instanceof RuntimeException || cause instanceof Error) {
                    entityManager.getTransaction().rollback();
                } else {
                    entityManager.getTransaction().commit();
                }
            }
            if (cause instanceof RuntimeException && !(cause instanceof EJBException)) {
                throw new EJBException((RuntimeException) cause);
            }
            throw cause;
        } finally {
            if (entityManager != null) {
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                transactions.pop();
                entityManager.close();
            }
        }
    }

    private static void checkRoles(Method method) {
        RolesAllowed allowed = method.getAnnotation(RolesAllowed.class);
        if (allowed == null && !method.isAnnotationPresent(PermitAll.class)) {
            allowed = method.getDeclaringClass().getAnnotation(RolesAllowed.class);
        }
        if (allowed == null) {
            return;
        }
        for (String role : allowed.value()) {
            if (isCallerInRole(role)) {
                return;
            }
        }
        throw new EJBAccessException("The caller is not allowed to call " + method.getName() + ", which needs one of "
            + Arrays.asList(allowed.value()));
    }

    /** Binds the object at the name, creating the contexts on its path. */
    private static void bind(Context root, String name, Object object) throws NamingException {
        Name path = root.getNameParser("").parse(name);
        Context context = root;
        for (int i = 0; i < path.size() - 1; i++) {
            try {
                context = (Context) context.lookup(path.get(i));
            } catch (NameNotFoundException ex) {
                context = context.createSubcontext(path.get(i));
            }
        }
        context.rebind(path.get(path.size() - 1), object);
    }

    private class BeanInvocationHandler implements InvocationHandler {

        private final Object bean;

        BeanInvocationHandler(Object bean) {
            this.bean = bean;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return RealmContainer.this.invoke(bean, method, args);
        }
    }
}
