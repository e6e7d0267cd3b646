package com.sysavio.workflow.web.util;

/**
 * <p/>
 * N2bbSettings - central location for global N2bb settings.
 * 
 */
public class N2bbSettings
{

   /**
    * N2BB_LOG.
    */
   public static final String N2BB_LOG = "n2bbLog";

   /**
    * CHECKBOX_PREPEND.
    */
   public static final String CHECKBOX_PREPEND = "CHECKBOX_";

   /**
    * N2BB admin role.
    */
   public static final String N2BB_ADMIN_ROLE = "Admin";

   /**
    * ADMIN_USER.
    */
   public static final String ADMIN_USER = "admin";

   /**
    * pageSize.
    */
   public static int PAGE_SIZE = 10;


}
