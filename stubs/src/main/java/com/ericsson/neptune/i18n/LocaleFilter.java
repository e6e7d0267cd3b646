// Stand-in for com.ericsson.neptune.i18n.LocaleFilter (Ericsson Neptune platform i18n library, not on any registry):
// a servlet filter that picks the locale of each request among the locales that the subclass provides
// (getProvidedLocales, e.g. "en_US", "fr_FR") and makes it the thread-scope locale of I18nLocaleUtil while the
// request runs. The choice, in order: the request parameter "locale"; the locale kept in the session (attribute
// SESSION_LOCALE); the browser's Accept-Language list (exact match, then same language); the default locale. A
// parameter's choice is kept in the session for the next requests.
package com.ericsson.neptune.i18n;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class LocaleFilter implements Filter {

    public static final String LOCALE_PARAMETER = "locale";
    public static final String SESSION_LOCALE = "com.ericsson.neptune.i18n.locale";

    private ServletContext servletContext;

    /** The locales the application offers, as "language_COUNTRY" strings. */
    protected abstract Set<String> getProvidedLocales(ServletContext context);

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.servletContext = config.getServletContext();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Locale locale = chooseLocale(request);
        I18nLocaleUtil.setThreadScopeLocale(locale);
        try {
            chain.doFilter(request, response);
        } finally {
            I18nLocaleUtil.clearThreadScopeLocale();
        }
    }

    @Override
    public void destroy() {
        servletContext = null;
    }

    /** The locale for this request, as the class comment says. */
    protected Locale chooseLocale(ServletRequest request) {
        ServletContext context = servletContext != null ? servletContext : request.getServletContext();
        Set<String> provided = context == null ? null : getProvidedLocales(context);
        if (provided == null) {
            provided = Collections.emptySet();
        }
        HttpSession session = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getSession(false)
                : null;

        String param = request.getParameter(LOCALE_PARAMETER);
        if (param != null && !param.trim().isEmpty()) {
            Locale wanted = match(I18nLocaleUtil.toLocale(param.trim()), provided);
            if (wanted != null) {
                if (request instanceof HttpServletRequest) {
                    ((HttpServletRequest) request).getSession(true).setAttribute(SESSION_LOCALE, wanted);
                }
                return wanted;
            }
        }
        if (session != null && session.getAttribute(SESSION_LOCALE) instanceof Locale) {
            return (Locale) session.getAttribute(SESSION_LOCALE);
        }
        Enumeration<Locale> browser = request.getLocales();
        while (browser != null && browser.hasMoreElements()) {
            Locale m = match(browser.nextElement(), provided);
            if (m != null) {
                return m;
            }
        }
        return I18nLocaleUtil.getDefaultLocale();
    }

    /** The provided locale equal to {@code wanted}, else the first of the same language; null if none. */
    private static Locale match(Locale wanted, Set<String> provided) {
        Locale sameLanguage = null;
        for (String p : provided) {
            Locale l = I18nLocaleUtil.toLocale(p);
            if (l.equals(wanted)) {
                return l;
            }
            if (sameLanguage == null && l.getLanguage().equals(wanted.getLanguage())) {
                sameLanguage = l;
            }
        }
        return sameLanguage;
    }
}
