// Stand-in for com.ericsson.cms.test.client.RunTestCommand (Ericsson CMS test-client framework, not on any
// registry): runs the test classes of a package (found on the class path, in folders or jars) with TestNG and
// records each test method's outcome in TestResultsCache under the component's name. TestNG is reached by
// reflection, so it only needs to be on the class path when the command runs (test type "testNG").
package com.ericsson.cms.test.client;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class RunTestCommand implements Command {

    private final String entryType;
    private final String testType;
    private final String packageName;
    private final String componentName;
    private final String testRunId;
    private final TestClientConfig config;

    public RunTestCommand(String entryType, String testType, String packageName, String componentName,
            String testRunId, TestClientConfig config) {
        if (!"testNG".equalsIgnoreCase(testType)) {
            throw new IllegalArgumentException("only testNG tests can be run, not " + testType);
        }
        this.entryType = entryType;
        this.testType = testType;
        this.packageName = packageName;
        this.componentName = componentName;
        this.testRunId = testRunId;
        this.config = config;
    }

    @Override
    public void run() throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames(cl)) {
            Class<?> c = Class.forName(name, false, cl);
            if (!c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers()) && c.getEnclosingClass() == null) {
                classes.add(c);
            }
        }
        if (classes.isEmpty()) {
            throw new TestClientException("no test classes in package " + packageName);
        }
        TestResultsCache.getInstance().getTestRunResults().setTestRunId(testRunId);
        Class<?> testNgClass = Class.forName("org.testng.TestNG", true, cl);
        Object testNg = testNgClass.getDeclaredConstructor().newInstance();
        testNgClass.getMethod("setTestClasses", Class[].class).invoke(testNg, (Object) classes.toArray(new Class<?>[0]));
        testNgClass.getMethod("setUseDefaultListeners", boolean.class).invoke(testNg, false);
        String groups = config == null ? null : config.getProperty(componentName + ".groups");
        if (groups != null) {
            testNgClass.getMethod("setGroups", String.class).invoke(testNg, groups);
        }
        Class<?> listenerType = Class.forName("org.testng.ITestListener", true, cl);
        Object listener = Proxy.newProxyInstance(cl, new Class<?>[] {listenerType}, new Recorder());
        testNgClass.getMethod("addListener", Object.class).invoke(testNg, listener);
        testNgClass.getMethod("run").invoke(testNg);
    }

    /** Records onTestSuccess / onTestFailure / onTestSkipped calls of TestNG. */
    private final class Recorder implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String m = method.getName();
            TestRunResults.Result.Status status = "onTestSuccess".equals(m) ? TestRunResults.Result.Status.PASSED
                    : "onTestFailure".equals(m) || "onTestFailedButWithinSuccessPercentage".equals(m)
                            || "onTestFailedWithTimeout".equals(m) ? TestRunResults.Result.Status.FAILED
                    : "onTestSkipped".equals(m) ? TestRunResults.Result.Status.SKIPPED : null;
            if (status != null && args != null && args.length == 1) {
                Object r = args[0];
                Object testClass = r.getClass().getMethod("getTestClass").invoke(r);
                String cls = (String) testClass.getClass().getMethod("getName").invoke(testClass);
                String name = (String) r.getClass().getMethod("getName").invoke(r);
                long start = (Long) r.getClass().getMethod("getStartMillis").invoke(r);
                long end = (Long) r.getClass().getMethod("getEndMillis").invoke(r);
                Throwable t = (Throwable) r.getClass().getMethod("getThrowable").invoke(r);
                String detail = null;
                if (t != null) {
                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    detail = sw.toString();
                }
                TestResultsCache.getInstance().getTestRunResults().add(componentName,
                        new TestRunResults.Result(cls, name, status, Math.max(0, end - start),
                                t == null ? null : String.valueOf(t.getMessage()), detail));
            }
            if (method.getDeclaringClass() == Object.class) {
                switch (m) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "RunTestCommand recorder of " + componentName;
                    default:
                        return null;
                }
            }
            return null;
        }
    }

    private TreeSet<String> classNames(ClassLoader cl) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        String path = packageName.replace('.', '/');
        Enumeration<URL> roots = cl.getResources(path);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("file".equals(url.getProtocol())) {
                File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
                String[] files = dir.list();
                if (files != null) {
                    for (String f : files) {
                        if (f.endsWith(".class") && !f.contains("$")) {
                            names.add(packageName + "." + f.substring(0, f.length() - 6));
                        }
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        if (n.startsWith(path + "/") && n.endsWith(".class") && !n.contains("$")
                                && n.indexOf('/', path.length() + 1) < 0) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String toString() {
        return entryType + " " + testType + " " + packageName + " (" + componentName + ", run " + testRunId + ")";
    }
}
