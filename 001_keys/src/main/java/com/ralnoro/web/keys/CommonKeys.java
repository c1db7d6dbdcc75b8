/*
 * Holds only compile-time string constants, with no methods or state. Many keys are built by
 * joining the shared "sas" prefix with a group word such as "pfs" and a name. Some keys extend
 * other keys, so changing a base constant changes every key derived from it.
 */
package com.ralnoro.web.keys;

public class CommonKeys {
	public static final String SAS_PREFIX = "sas";
	/**
	 * Scope suffixes appended to the end of a key name. Of the keys built below, only
	 * THEMES_FACTORY uses one of these constants; SAS_PROFILE spells its "_s" ending as literal
	 * text instead.
	 */
	public static final String APPLICATION_SUFFIX = "_a";
	public static final String SESSION_SUFFIX = "_s";
	public static final String REQUEST_SUFFIX = "_r";
	public static final String PAGE_SUFFIX = "_p";

	/**
	 * Theme names are bare upper-case words with no prefix, so they read as values rather than
	 * attribute names.
	 */
	public static final String THEME_DESKTOP_BROWSER = "DESKTOP";
	public static final String THEME_WAP_PHONE = "WAP";
	public static final String THEME_PDA = "PDA";

	/**
	 * Resolves to "sasthemes_factory_a", that is the prefix, the name and the application suffix.
	 */
	public static final String THEMES_FACTORY = SAS_PREFIX + "themes_factory"
			+ APPLICATION_SUFFIX;

	// SAS PFS Session
	public static final String PFS_SESSIONID = SAS_PREFIX + "pfs"
			+ "_sessionid";
	/**
	 * Each PFS key inserts "pfs" directly after the prefix with no separator, so this one is
	 * "saspfs_sessionrequest".
	 */
	public static final String PFS_SESSIONREQUEST = SAS_PREFIX + "pfs"
			+ "_sessionrequest";

	// Resource PFS Request
	public static final String PFS_REQUEST_TYPE = SAS_PREFIX + "pfs"
			+ "_request_type";
	public static final String PFS_REQUEST_SOURCE = SAS_PREFIX + "pfs"
			+ "_request_source";
	public static final String PFS_REQUEST_ACTION = SAS_PREFIX + "pfs"
			+ "_request_action";
	public static final String PFS_REQUEST_ENTITY = SAS_PREFIX + "pfs"
			+ "_request_entity";
	public static final String PFS_REQUEST_ENTITYKEY = SAS_PREFIX + "pfs"
			+ "_request_entitykey";
	public static final String PFS_REQUEST_ACTIONMENU = SAS_PREFIX + "pfs"
			+ "_request_actionmenu";
	public static final String PFS_REQUEST_BACKURL = SAS_PREFIX + "pfs"
			+ "_request_backurl";
	public static final String PFS_REQUEST_TIMEOUT_BACKURL = SAS_PREFIX + "pfs"
			+ "_request_timeout_backurl";
	public static final String PFS_REQUEST_BACKLABEL = SAS_PREFIX + "pfs"
			+ "_request_backlabel";
	public static final String PFS_REQUEST_BACKURL_LIST = SAS_PREFIX + "pfs"
			+ "_request_backurl_list";
	public static final String PFS_REQUEST_BACKLABEL_LIST = SAS_PREFIX + "pfs"
			+ "_request_backlabel_list";
	public static final String PFS_REQUEST_LOGOFFURL = SAS_PREFIX + "pfs"
			+ "_request_logoffurl";

	// Resource PFS Request Type
	public static final String PFS_REQUEST_TYPE_ACTIVATE = PFS_REQUEST_TYPE
			+ "_activate";
	/**
	 * Request type values extend the PFS_REQUEST_TYPE key itself, so this one is
	 * "saspfs_request_type_processentity"; renaming the base key renames these values too.
	 */
	public static final String PFS_REQUEST_TYPE_PROCESSENTITY = PFS_REQUEST_TYPE
			+ "_processentity";

	// Resource PFS Request Action
	public static final String PFS_REQUEST_ACTION_DEFAULTMODE = PFS_REQUEST_ACTION
			+ "_defaultmode";
	/**
	 * Action values are built the same way from PFS_REQUEST_ACTION, giving for example
	 * "saspfs_request_action_displayentity".
	 */
	public static final String PFS_REQUEST_ACTION_DISPLAYENTITY = PFS_REQUEST_ACTION
			+ "_displayentity";
	public static final String PFS_REQUEST_ACTION_DISPLAYENTITYKEY = PFS_REQUEST_ACTION
			+ "_displayentitykey";
	public static final String PFS_REQUEST_ACTION_EDITENTITY = PFS_REQUEST_ACTION
			+ "_editentity";
	public static final String PFS_REQUEST_ACTION_EDITENTITYKEY = PFS_REQUEST_ACTION
			+ "_editentitykey";

	// Resource PFS Request ActionMenu
	public static final String PFS_REQUEST_ACTIONMENU_BOOKMARK = "bookmark";
	/**
	 * Action menu values are bare words without the prefix, unlike the request keys above.
	 */
	public static final String PFS_REQUEST_ACTIONMENU_PUBLISH = "publish";
	public static final String PFS_REQUEST_ACTIONMENU_MAIL = "mail";

	// Resource Desktop Request Path
	public static final String PFS_REQUEST_PATH_URL = SAS_PREFIX + "pfs"
			+ "_request_path_url";
	public static final String PORTAL_PORTLETID = SAS_PREFIX + "portal"
			+ "_portletid";

	// Resource IdP /SAS
	public static final String SAS_PROFILE = SAS_PREFIX + "idp"
			+ "Profile_s";

	public static final String PFS_SOURCE_PORTAL = "IDPortal";
	/**
	 * Resolves to "sasAP_"; the trailing underscore leaves room for a name to be appended.
	 */
	public static final String ACTION_PROVIDER = SAS_PREFIX + "AP_";
	public static final String APNAME = "APNAME";
	public static final String CMDID = "CMDID";

	public static final String ROOT_SESSION_ID = SAS_PREFIX + "pfs"
			+ "_http_root_session_id";

	public static final String ROOT_SESSION_HOST = SAS_PREFIX + "pfs"
			+ "_http_root_session_host";

	public static final String PFS_REQUEST_AUTH_DOMAIN = SAS_PREFIX + "pfs"
			+ "_request_auth_domain";
	/**
	 * These three keys are full dotted names or a phrase containing a space, not built from the
	 * prefix.
	 */
	public static final String REMOTE_PORTLET_CONTEXT = "com.ralnoro.portal.remote.portlet.context";	
	public static final String REMOTE_PORTLET_TCPIPCONNECTION = "Connection URI";
	public static final String SESSION_CONTEXT = "com.ralnoro.services.session.SessionContextInterface";
	
	public static final String ACTIVE_PORTAL_PAGE_KEY = SAS_PREFIX + "pfs" + 
												"_active_portal_page";
	/**
	 * Profile names are plain words; changing their case changes the string value.
	 */
	public static final String SAS_PROFILE_NAME = "SAS";
	public static final String PORTAL_PROFILE_NAME = "Portal";
	public static final String GLOBAL_PROFILE_NAME = "global";
	public static final String PREFERENCE_GUIDEF_ORDERING_GROUP_NAME = "OrderingGroup";
}
