/*
 * Fixed metadata about the version-control state the library was built from: repository type,
 * revision count, branch, tag, hashes and date, all as compile-time constants.
 */
package com.mileren.newton;

@SuppressWarnings("ALL")
public class autorevision {

   public static final boolean VCS_WC_MODIFIED = false;
   public static final long VCS_NUM= 539L;
   public static final String VCS_BRANCH = "";
   public static final String VCS_SHORT_HASH = "9e74be2";
   public static final String VCS_UUID = "7dd0ca5810a9cc3a3090dcd8e49283c7aacaf1f9";
   public static final String VCS_BASENAME="android";
   public static final String VCS_EXTRA = "";
   public static final String VCS_TYPE = "git";

   public static final String VCS_TAG = "v3.7.1";
   public static final long VCS_TICK = 0;

   public static final String VCS_DATE="2023-03-09T17:13:05+0100";

   private static final String _VCS_FULL_HASH = "9e74be2b5b97bd17b9952c3378324bcc70d78e15";
   /**
    * Adds a "+" only when VCS_WC_MODIFIED is true; with it false, the full hash equals the private
    * one unchanged.
    */
   public static final String VCS_FULL_HASH = _VCS_FULL_HASH + (VCS_WC_MODIFIED ? "+":"");

}
