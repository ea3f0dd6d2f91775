/*
 * Holds an authentication reply mapped through the fastxml annotations: a result, a message and a
 * nested UserData block of five strings. The result text is checked by two case-insensitive tests,
 * and both toString methods print every field.
 */
package com.bravovio.hamipass.model;

import com.bravovio.fastxml.annotations.XMLField;
import com.bravovio.fastxml.annotations.XMLType;

@XMLType
public class AuthResult {
    @XMLField(name = "result")
    public String   result;
    @XMLField(name = "message")
    public String   message;
    @XMLField(name = "userData")
    public UserData userData;

    /**
     * The literal is the receiver of equalsIgnoreCase, so a null result returns false here and in
     * isSuccess. Any text other than fail or success, in any letter case, makes both checks false.
     */
    public boolean isFail() {
        return "fail".equalsIgnoreCase(result);
    }

    public boolean isSuccess() {
        return "success".equalsIgnoreCase(result);
    }

    @Override
    public String toString() {
        return "AuthResult" + "{result='" + result + '\'' + ", message='" + message + '\'' + ", userData=" +
                               userData + '}';
    }

    @XMLType
    public static class UserData {
        @XMLField(name = "nop")
        public String nop;
        @XMLField(name = "subNo")
        public String subNo;
        @XMLField(name = "subType")
        public String subType;
        @XMLField(name = "transId")
        public String transId;
        @XMLField(name = "mac")
        public String mac;

        /**
         * String concatenation prints an unset field as the text null instead of throwing.
         */
        @Override
        public String toString() {
            return "UserData" + "{nop='" + nop + '\'' + ", subNo='" + subNo + '\'' + ", subType='" +
                                   subType + '\'' + ", transId='" + transId + '\'' + ", mac='" + mac + '\'' + '}';
        }
    }
}
