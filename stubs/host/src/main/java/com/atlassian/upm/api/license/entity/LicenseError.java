package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: why a licence is not valid. */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, VERSION_MISMATCH
}
