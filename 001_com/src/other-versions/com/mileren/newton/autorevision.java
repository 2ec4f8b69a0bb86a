/*
 * Holds version-control metadata as public static constants: repository type and base name,
 * identifiers, revision counters, branch, tag, full and short commit hashes, and a flag for a
 * modified working copy. Nothing is computed here, and other code can only read these values.
 */
package com.mileren.newton;

public class autorevision {
    public static final String VCS_TYPE = "git";
    public static final String VCS_BASENAME = "android";
    public static final String VCS_UUID = "7dd0ca5810a9cc3a3090dcd8e49283c7aacaf1f9";
    public static final long VCS_NUM = 7;
    public static final String VCS_DATE = "2015-09-08T18:31:11+0200";
    public static final String VCS_BRANCH = "feature/setup";
    public static final String VCS_TAG = "v0.0";
    public static final long VCS_TICK = 6;
    public static final String VCS_EXTRA = "";
    public static final String VCS_FULL_HASH = "ad3fe8016334f3bd4c506ae5182c2793e089f217";
    /**
     * The short hash is the first seven characters of the full hash above.
     */
    public static final String VCS_SHORT_HASH = "ad3fe80";
    public static final boolean VCS_WC_MODIFIED = true;
}
