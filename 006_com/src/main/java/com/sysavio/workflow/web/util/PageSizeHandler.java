package com.sysavio.workflow.web.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remembers the page size a user chose for one list. A "pageSize" request parameter is taken
 * and kept in a cookie of the handler's name; without it the cookie's value is used. Zero means
 * that no size was chosen.
 */
public class PageSizeHandler {
    private static final String PAGE_SIZE_PARAMETER = "pageSize";
    private static final int ONE_YEAR = 365 * 24 * 60 * 60;

    private final String name;

    public PageSizeHandler(String name) {
        this.name = name;
    }

    public int getPageSize(HttpServletRequest request, HttpServletResponse response) {
        int pageSize = parse(request.getParameter(PAGE_SIZE_PARAMETER));
        if (pageSize > 0) {
            Cookie cookie = new Cookie(name, String.valueOf(pageSize));
            cookie.setMaxAge(ONE_YEAR);
            cookie.setPath(request.getContextPath().length() == 0 ? "/" : request.getContextPath());
            response.addCookie(cookie);
            return pageSize;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return parse(cookie.getValue());
                }
            }
        }
        return 0;
    }

    private int parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
