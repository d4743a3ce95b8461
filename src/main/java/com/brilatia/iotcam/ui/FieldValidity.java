/*
 * Validates sign-up form fields and reports each outcome as an int code: 0 for pass and a negative
 * code for each kind of error, meant for a switch as in the usage example. Each check is a static
 * method that looks at one field and returns one code.
 */
package com.brilatia.iotcam.ui;

import android.text.TextUtils;

public class FieldValidity {

    /**
     * Error codes are negative, so any result below CHECK_RESULT_PASS means the field failed.
     */
    public static final int CHECK_RESULT_PASS = 0;
    public static final int CHECK_RESULT_ERR_EMPTY = -1;
    public static final int CHECK_RESULT_ERR_LENGTH = -2;
    public static final int CHECK_RESULT_ERR_CHARACTER = -3;
    public static final int CHECK_RESULT_ERR_FORMAT = -4;
    public static final int CHECK_RESULT_ERR_MATCH = -5;

    /** Usage:
     * <pre>{@code
     *  int checkResult = FieldValidity.SignUp.checkName("");
     *
     *  switch (checkResult) {
     *
     *  case FieldValidity.CHECK_RESULT_PASS:
     *  // ...
     *  break;
     *
     *  case FieldValidity.CHECK_RESULT_ERR_EMPTY:
     *  // ...
     *  break;
     *
     *  case FieldValidity.CHECK_RESULT_ERR_LENGTH:
     *  // ...
     *  break;
     *
     *  case FieldValidity.CHECK_RESULT_ERR_CHARACTER:
     *  // ...
     *  break;
     *
     *  case FieldValidity.CHECK_RESULT_ERR_FORMAT:
     *  // ...
     *  break;
     *
     *  default:
     *  // ...
     * }
     * <p/>
     * </pre>
     * <p/>
     */
    public static class SignUp {

        /**
         * Null or zero-length input gives CHECK_RESULT_ERR_EMPTY; whitespace-only text passes
         * because TextUtils.isEmpty does not trim.
         */
        public static int checkName(String name) {
            int result = CHECK_RESULT_PASS;

            if (TextUtils.isEmpty(name)) {
                result = CHECK_RESULT_ERR_EMPTY;
            }
            return result;
        }

        /**
         * Same empty-only rule as checkName.
         */
        public static int checkAccount(String account) {
            int result = CHECK_RESULT_PASS;

            if (TextUtils.isEmpty(account)) {
                result = CHECK_RESULT_ERR_EMPTY;
            }
            return result;
        }

        public static int checkPassword(String password) {
            int result = CHECK_RESULT_PASS;

            if (TextUtils.isEmpty(password)) {
                result = CHECK_RESULT_ERR_EMPTY;
            }
            return result;
        }

        /**
         * Compares with equals, so a null confirmPassword throws NullPointerException while two
         * empty strings pass; emptiness is left to checkPassword.
         */
        public static int checkConfirmPassword(String confirmPassword, String password) {
            int result = CHECK_RESULT_PASS;

            if (!confirmPassword.equals(password)) {
                result = CHECK_RESULT_ERR_MATCH;
            }
            return result;
        }

        /**
         * Only emptiness is checked; any non-empty text, digits or not, passes.
         */
        public static int checkMobileNumber(String mobileNumber) {
            int result = CHECK_RESULT_PASS;

            if (TextUtils.isEmpty(mobileNumber)) {
                result = CHECK_RESULT_ERR_EMPTY;
            }
            return result;
        }
    }

}
