/*
 * Exposes the package's custom permission name as a compile-time string constant.
 */
package com.rensavan.joke;

/**
 *  Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.rensavan.joke.permission.JPUSH_MESSAGE";
    }
}
