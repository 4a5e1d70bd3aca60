/*
 * Two identifier kinds with fixed integer codes, USER_ID 0 and ADID 1, returned by getNumber.
 */
package io.selvedex.sdk.domain.model;

public enum ActionHistoryIdType {
        USER_ID(0), ADID(1);
        public final int code;

        ActionHistoryIdType(int code) {
            this.code = code;
        }

        public int getNumber() {
            return code;
        }
    }
