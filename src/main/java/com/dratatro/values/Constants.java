/*
 * Holds shared string constants: request parameter names, result and extra keys, an account type
 * and a few other names that other classes use. Most fields are static final, and three are plain
 * statics that the language lets other code reassign at runtime.
 */
package com.dratatro.values;

public class Constants {

    public static final String PARAM_USEREMAIL = "email";
    public static final String VALID_USER = "is_valid_user";

    public static final String PARAM_PASSWORD = "password";
    /**
     * The value is unrelated to the name, so code must match on the value.
     */
    public static final String INT_SERVER_ERROR="code500";
    public static final String PARAM_AUTHTOKEN = "token";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    public static final String longEmptyString = "                                                                                                                                                         ";
    public final static String USER_NAME = "name";

    public static final String ACCOUNT_TYPE = "com.dratatro";

    /**
     * Declared as CharSequence, so callers that need a String must convert it.
     */
    public static CharSequence auth_token = "auth_token";

    /**
     * Not final, unlike most neighbours.
     */
    public static String USER_STATUS_UPDATE = "user_status_update";

    /**
     * Also not final.
     */
    public static String reset_token = "reset_token";

    public static final String responseBody = "responseBody";
    public static final String responseCode = "responseCode";
    public static final String CONNECTIONPROBLEM = "connection_problem";

    /**
     * Key names for passing results and choices between components.
     */
    public static final String AUTHENTICATION_RESULT = "authentication_result";
    public static final String MENU_SELECTION = "menu_selection";

}
