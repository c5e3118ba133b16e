/*
 * Lazily creates one shared JobDetailsSerializer; synchronized so concurrent first calls still
 * create only one.
 */
package com.ralravia.automate.scheduler.persistance.application;

public class JobDetailsSerializerFactory {
    private static JobDetailsSerializer serializer = null;

    public static synchronized JobDetailsSerializer getSerializer() {
        if (serializer == null) {
            serializer = new JobDetailsSerializer();
        }

        return serializer;
    }
}
