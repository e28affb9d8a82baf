/*
 * Maps SIP response status codes to enum constants, grouped by hundreds class from 100 to 606.
 * Each constant stores its numeric code, which getCode returns. fromInt goes the other way with a
 * linear scan over values(), so a number with no constant, such as 199, yields null rather than an
 * exception.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.SipStatusCode;

/**
 * SIP status code as defined by SIP docs.
 */
public enum PJSipStatusCode implements SipStatusCode {

    //
    // 100-199
    //

    PJSIP_SC_TRYING (100),

    PJSIP_SC_RINGING (180),

    PJSIP_SC_CALL_BEING_FORWARDED (181),

    PJSIP_SC_QUEUED (182),

    PJSIP_SC_PROGRESS (183),

    //
    // 200-299
    //

    PJSIP_SC_OK (200),

    PJSIP_SC_ACCEPTED (202),

    //
    // 300-399
    //

    PJSIP_SC_MULTIPLE_CHOICES (300),

    PJSIP_SC_MOVED_PERMANENTLY (301),

    PJSIP_SC_MOVED_TEMPORARILY (302),

    PJSIP_SC_USE_PROXY (305),

    PJSIP_SC_ALTERNATIVE_SERVICE (380),

    //
    // 400-499
    //

    PJSIP_SC_BAD_REQUEST (400),

    PJSIP_SC_UNAUTHORIZED (401),

    PJSIP_SC_PAYMENT_REQUIRED (402),

    PJSIP_SC_FORBIDDEN (403),

    PJSIP_SC_NOT_FOUND (404),

    PJSIP_SC_METHOD_NOT_ALLOWED (405),

    PJSIP_SC_NOT_ACCEPTABLE (406),

    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED (407),

    PJSIP_SC_REQUEST_TIMEOUT (408),

    PJSIP_SC_GONE (410),

    PJSIP_SC_REQUEST_ENTITY_TOO_LARGE (413),

    PJSIP_SC_REQUEST_URI_TOO_LONG (414),

    PJSIP_SC_UNSUPPORTED_MEDIA_TYPE (415),

    PJSIP_SC_UNSUPPORTED_URI_SCHEME (416),

    PJSIP_SC_BAD_EXTENSION (420),

    PJSIP_SC_EXTENSION_REQUIRED (421),

    PJSIP_SC_SESSION_TIMER_TOO_SMALL (422),

    PJSIP_SC_INTERVAL_TOO_BRIEF (423),

    PJSIP_SC_TEMPORARILY_UNAVAILABLE (480),

    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST (481),

    PJSIP_SC_LOOP_DETECTED (482),

    PJSIP_SC_TOO_MANY_HOPS (483),

    PJSIP_SC_ADDRESS_INCOMPLETE (484),

    /**
     * This constant is the entry for 485, so fromInt(485) returns it under this name.
     */
    PJSIP_AC_AMBIGUOUS (485),

    PJSIP_SC_BUSY_HERE (486),

    PJSIP_SC_REQUEST_TERMINATED (487),

    PJSIP_SC_NOT_ACCEPTABLE_HERE (488),

    PJSIP_SC_BAD_EVENT (489),

    PJSIP_SC_REQUEST_UPDATED (490),

    PJSIP_SC_REQUEST_PENDING (491),

    PJSIP_SC_UNDECIPHERABLE (493),

    //
    // 500-599
    //

    PJSIP_SC_INTERNAL_SERVER_ERROR (500),

    PJSIP_SC_NOT_IMPLEMENTED (501),

    PJSIP_SC_BAD_GATEWAY (502),

    PJSIP_SC_SERVICE_UNAVAILABLE (503),

    PJSIP_SC_SERVER_TIMEOUT (504),

    PJSIP_SC_VERSION_NOT_SUPPORTED (505),

    PJSIP_SC_MESSAGE_TOO_LARGE (513),

    PJSIP_SC_PRECONDITION_FAILURE (580),

    //
    // 600-699
    //

    PJSIP_SC_BUSY_EVERYWHERE (600),

    PJSIP_SC_DECLINE (603),

    PJSIP_SC_DOES_NOT_EXIST_ANYWHERE (604),

    PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE (606);


    /**
     * Fixed at construction. No two constants share a value, so the first match in fromInt is the
     * only match.
     */
    private final int code;

    private PJSipStatusCode(int code) {
        this.code = code;
    }

    /**
     * Get int representation of sip code
     *
     * @return int representation of sip code
     */
    public int getCode() {
        return code;
    }

    /**
     * Get sip code
     *
     * @param code int representation of sip code
     *
     * @return sip code, or null if the code is unknown
     */
    public static PJSipStatusCode fromInt(int code) {
        // Walks the constants in declaration order, and values() builds a new array on each call.
        // Example: fromInt(486) stops at PJSIP_SC_BUSY_HERE.
        for (PJSipStatusCode sipCode : values()) {
            if (sipCode.getCode() == code) {
                return sipCode;
            }
        }

        // Reached for any code not listed, including in-range numbers such as 201 or 599, so
        // callers must check for null.
        return null;
    }
}
